/*
 * Wraps a plugin so it can be identified by the name the plugin reports; plugin must be set before
 * getId is called.
 */
package com.elmetia.model;

import com.lanvotec.plugin.KTPlugin;
import com.elmetia.core.AppContext;
import com.lanvotec.config.Identifiable;

public class PluginInfo implements Identifiable {

    public KTPlugin plugin;

    @Override
    public String getId() {
        return plugin.getName(AppContext.getContext());
    }

}
