/*
 * Reads the plugin declarations from the app's manifest metadata once and keeps the plugins in a
 * static map keyed by each plugin's getName. getPlugin and getPlugins both go through load under
 * the class lock, so the first caller pays for loading. Later callers get the stored map.
 */
package com.lanvotec.plugin;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.elmetia.core.AppContext;
import com.lanvotec.util.KTLog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Finds the plugins once: each is declared in the app's manifest as
 * <meta-data android:name="its class" android:value="KTPlugin"/> and made with its no-argument
 * constructor.
 */
public class KTPluginManager {

    static LinkedHashMap<String, KTPlugin> plugins;

    public static synchronized KTPlugin getPlugin(String name) {
        // A null name gives null without loading anything.
        return name == null ? null : load().get(name);
    }

    public static synchronized List<KTPlugin> getPlugins() {
        // The caller gets a copy and can change the list without touching the registry.
        return new ArrayList<KTPlugin>(load().values());
    }

    static LinkedHashMap<String, KTPlugin> load() {
        if (plugins != null) {
            return plugins;
        }
        LinkedHashMap<String, KTPlugin> found = new LinkedHashMap<String, KTPlugin>();
        Context context = AppContext.getContext();
        // Without an app context the empty map is returned but not stored, so a later call tries
        // again.
        if (context == null) {
            return found;
        }
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData != null) {
                for (String key : metaData.keySet()) {
                    // Only entries whose value is the text "KTPlugin" count. Other metadata is
                    // skipped.
                    if ("KTPlugin".equals(metaData.get(key))) {
                        try {
                            // A class that cannot be found, created or cast is logged and skipped,
                            // and the other plugins still load.
                            KTPlugin plugin = (KTPlugin) Class.forName(key).newInstance();
                            // Two plugins with the same name leave only the one found later.
                            found.put(plugin.getName(context), plugin);
                        } catch (Exception e) {
                            KTLog.e("KTPluginManager", "cannot load plugin " + key, e);
                        }
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            KTLog.e("KTPluginManager", "cannot read the manifest", e);
        }
        // The result is stored even when the manifest could not be read, so loading is never tried
        // again.
        plugins = found;
        return plugins;
    }
}
