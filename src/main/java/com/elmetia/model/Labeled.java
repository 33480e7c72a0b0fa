/*
 * Declares a single accessor for an object's display label text.
 */
package com.elmetia.model;

public interface Labeled {

    public String getLabel();
}
