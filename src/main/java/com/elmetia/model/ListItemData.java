/*
 * Holds an int id with three extra ints; getId returns the id as decimal text.
 */
package com.elmetia.model;

import com.lanvotec.config.Identifiable;

public class ListItemData implements Identifiable{
	
	public int id;
	public int extra1;
	public int extra2;
	public int extra3;

	@Override
	public String getId() {
		return String.valueOf(id);
	}

}
