/*
 * Holds a share request as plain public fields that the sharing code fills and reads. It has no
 * methods, so every fallback and default is applied by its users. Unset fields stay null, false or
 * 0.
 */
package com.elmetia.sns;

import com.lanvotec.plugin.KTPluginExecutor;

/**
 * What KTSNSUtils shares: the title (falling back to description, then subject), the text (the
 * link; url-only channels get it alone) and the image; on a completed share it logs analyticsEvent,
 * reports the share for its reward (shareId, shareType) when reportReward is set, and calls
 * callback.
 */
public class ShareContent {
    public String title;
    public String description;
    public String subject;
    public String text;
    public String imagePath;
    public String analyticsEvent;
    /**
     * Left false, a completed share is not reported, and shareId and shareType go unused.
     */
    public boolean reportReward;
    public String shareId;
    public int shareType;
    public KTPluginExecutor.CallbackAdapter callback;
    /**
     * Set by the sharers (the share summary, whether a success tip shows, whether the share skips
     * the menu); the share itself does not read them.
     */
    public String shareSummary;
    public boolean showSuccessTip;
    public boolean directShare;
}
