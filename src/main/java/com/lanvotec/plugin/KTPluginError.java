/*
 * Carries a failure to a KTPluginExecutor.Callback. KTPluginExecutor itself fills description and
 * failureReason with the same text and leaves recoverySuggestion and context null.
 */
package com.lanvotec.plugin;

/**
 * The failure a plugin (or a queued task) reports: a code, three texts for the user, and an
 * optional context with details (a Map for uploads).
 */
public class KTPluginError {

    /**
     * No plugin of that name, or it cannot do the action, e.g. the social network's app is
     * missing.
     */
    public static final int PLUGIN_UNAVAILABLE = 11001;
    /**
     * The plugin failed while running the action.
     */
    public static final int EXECUTION_FAILED = 11005;

    /**
     * PLUGIN_UNAVAILABLE or EXECUTION_FAILED when KTPluginExecutor reports the failure; a plugin
     * can set its own codes.
     */
    public int code;
    public String description;
    public String failureReason;
    public String recoverySuggestion;
    public Object context;

    public KTPluginError(int code, String description, String failureReason, String recoverySuggestion,
            Object context) {
        this.code = code;
        this.description = description;
        this.failureReason = failureReason;
        this.recoverySuggestion = recoverySuggestion;
        this.context = context;
    }
}
