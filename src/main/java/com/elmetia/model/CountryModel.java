/*
 * Plain data for one country row of the picker, with public fields and no behaviour.
 */
package com.elmetia.model;

/**
 * A country of the phone number picker: its name, its region code (e.g. "CN") and its calling
 * code (e.g. "86", sent with the phone number).
 */
public class CountryModel {
	public String name;
	public String regionCode;
	public String callingCode;
}
