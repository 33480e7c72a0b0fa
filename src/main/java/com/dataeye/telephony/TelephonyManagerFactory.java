/*
 * Turns a service name from SimIdentifiers into a TelephonyManager. It first resolves the
 * "SpreadDoubleSim" marker into a real service name by asking PhoneFactory for the slot-1 name.
 * Any failure, including a null name, is logged and gives null.
 */
package com.dataeye.telephony;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

/**
 * Resolves a TelephonyManager by service name
 *
 */
class TelephonyManagerFactory {	
	public static TelephonyManager createTelephonyManager(Context context,String name) {
		TelephonyManager telephonyManager = null;
		 
		try {
			if (name.equals("SpreadDoubleSim")) {
				Class<?> factory = Class.forName("com.android.internal.telephony.PhoneFactory");
				Method getServiceName = factory.getMethod("getServiceName", new Class[]{String.class, Integer.TYPE});
				// getServiceName is static, so the Class object passed as receiver is ignored; the
				// result is the phone service name for slot index 1.
				String SPREAD_DOUBLE_SIM_SERVICE_NAME = (String) getServiceName.invoke(factory, new Object[]{Context.TELEPHONY_SERVICE,1});
				telephonyManager = SimIdentifiers.getTelephonyManager(context,SPREAD_DOUBLE_SIM_SERVICE_NAME);
				LogUtil.log("SPREAD_DOUBLE_SIM_SERVICE_NAME : " + SPREAD_DOUBLE_SIM_SERVICE_NAME);
			} else {
				telephonyManager = SimIdentifiers.getTelephonyManager(context, name);
			}
		} catch (Exception e) {
			LogUtil.log("Invoke TelephonyManagerFactory factory fail," + e.getMessage());
		}
		return telephonyManager;
	}
}
