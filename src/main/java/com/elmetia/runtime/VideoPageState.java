/*
 * Holds one process-wide static flag; setActive and direct writes to the public field change the
 * same value.
 */
package com.elmetia.runtime;

/**
 * Whether a video editing page (the video topic editor, the signature editor) has been opened in
 * this run.
 */
public class VideoPageState {

    public static boolean active;

    public static void setActive(boolean active) {
        VideoPageState.active = active;
    }
}
