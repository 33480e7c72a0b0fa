package com.lanvotec.config;

/**
 * General contract for Identifiable model.
 */
public interface Identifiable {

	String getId();
}
