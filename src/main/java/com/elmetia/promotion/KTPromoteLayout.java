/*
 * Immutable holder of one layout's unit height. findLayout builds a new one on each call, so
 * instances are not shared.
 */
package com.elmetia.promotion;

/**
 * A supported unit layout (KTPromoteManager.findLayout): the unit height, in dp, that is asked
 * of the ad server for it.
 */
public class KTPromoteLayout {
    public final int height;

    public KTPromoteLayout(int height) {
        this.height = height;
    }
}
