package com.elmetia.core.page;

import com.elmetia.core.ListItem;

/**
 * Listener to receive action from {@link ListItem} or such items.
 * 
 */
public interface ItemActionListener {

	/**
	 * action is a listener-defined code; data's type depends on that code.
	 */
	public void onItemAction(ListItem item, int action, Object data);

}
