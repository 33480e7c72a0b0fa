/*
 * List item base that adds a public selected flag for subclasses.
 */
package com.elmetia.adapter;

import com.elmetia.core.ListItem;

public abstract class SelectableItemAdapter extends ListItem {

	public boolean selected;

}
