/*
 * Gathers device identifiers (mode 0) or subscriber identities (mode 1) from every SIM slot the
 * handset exposes. It first asks each named telephony service, then runs four reflection-based
 * per-slot lookups against hidden platform classes and methods. Each lookup returns the values
 * that pass isValidNumber, or null when a class, method or service is absent or any call throws;
 * the public getters skip nulls and merge what is left. Duplicates are removed through a HashMap
 * key set, so the returned list has no fixed order. The only shared state is the constant
 * service-name array, and the methods can be called in any order.
 */
package com.dataeye.telephony;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimIdentifiers {
	
	/**
	 * Service names tried in turn by both public getters; "SpreadDoubleSim" is not a real service
	 * name but a marker that TelephonyManagerFactory maps to the second-slot service name, and a
	 * name with no matching TelephonyManager simply yields nothing.
	 */
	private static String[] telephonyServices = {
		Context.TELEPHONY_SERVICE,
		"phone1",
		"phone2",
		"SpreadDoubleSim"
	};
	
	// Get device IDs of all SIM slots
	public static List getDeviceIds(Context context) {
		Map resultMap = new HashMap();
		List list = new ArrayList();
		List deviceIds = new ArrayList();
		
		// A manager that is null here means the service is missing or is not a TelephonyManager,
		// so the slot is skipped rather than failing the whole call.
		for (String service : telephonyServices) {
			TelephonyManager manager = TelephonyManagerFactory.createTelephonyManager(context, service);
			if (manager != null) {
		        String imei = manager.getDeviceId();
		        if (imei != null && isValidNumber(imei.trim())) {
		        	deviceIds.add(imei);
		        }
			}
		}
		
		// Each extra lookup may return null or an empty list; both are ignored so that one vendor
		// path failing never discards identifiers already found.
		List doubleDeviceIds = getQualcommSimNumbers(context,0);
		if (doubleDeviceIds != null && doubleDeviceIds.size() > 0) {
			deviceIds.addAll(doubleDeviceIds);
		}
		
		doubleDeviceIds = getMtkSimNumbers(context,0);
		if (doubleDeviceIds != null && doubleDeviceIds.size() > 0) {
			deviceIds.addAll(doubleDeviceIds);
		}
		
		doubleDeviceIds = getMtkSecondSimNumbers(context,0);
		if (doubleDeviceIds != null && doubleDeviceIds.size() > 0) {
			deviceIds.addAll(doubleDeviceIds);
		}
		
		doubleDeviceIds = getAndroidLSimNumbers(context,0);
		if (doubleDeviceIds != null && doubleDeviceIds.size() > 0) {
			deviceIds.addAll(doubleDeviceIds);
		}
		
		// Values are checked again before merging, and the map keys remove duplicates, e.g. the
		// same identifier seen through "phone" and through a per-slot lookup is kept once.
		for(Object deviceId : deviceIds) {
			String id = (String)deviceId;
			if(id != null && isValidNumber(id.trim())) {
				resultMap.put(id, "");
			}
		}
		
		// The list is filled from HashMap keys, so callers must not rely on slot order; with no
		// valid value anywhere the result is an empty list, never null.
		for(Object e : resultMap.keySet()) {
			list.add(e);
		}
		return list;
	}

	// Get IMSI（subscriber identity）
	public static List getSubscriberIds(Context context) {
		Map resultMap = new HashMap();
		List list = new ArrayList();
		List subscriberIds = new ArrayList();
		
		for (String service : telephonyServices) {
			TelephonyManager manager = TelephonyManagerFactory.createTelephonyManager(context, service);
			if (manager != null) {
				String subscriberId = manager.getSubscriberId();
				if (subscriberId != null && isValidNumber(subscriberId.trim())) {
					subscriberIds.add(subscriberId);
				}
			}
		}
		
		// Qualcomm Double Sim
		List imsis = getQualcommSimNumbers(context,1);
		if (imsis != null && imsis.size() > 0) {
			subscriberIds.addAll(imsis);
		}
		// MTK mobile phone SIM card IMSI acquisition (Gemini methods)
		imsis = getMtkSimNumbers(context,1);
		if (imsis != null && imsis.size() > 0) {
			subscriberIds.addAll(imsis);
		}
		
		// MTK mobile phone SIM card IMSI acquisition (per-slot TelephonyManager)
		imsis = getMtkSecondSimNumbers(context,1);
		if (imsis != null && imsis.size() > 0) {
			subscriberIds.addAll(imsis);
		}
		
		// Android L 
		imsis = getAndroidLSimNumbers(context,1);
		if (imsis != null && imsis.size() > 0) {
			subscriberIds.addAll(imsis);
		}
		
		for(Object subscriberId : subscriberIds) {
			String id = (String)subscriberId;
			if(id != null && isValidNumber(id.trim())) {
				resultMap.put(id, "");
			}
		}
		for(Object e : resultMap.keySet()) {
			list.add(e);
		}
		return list;
	}
	
	/**
	 * Qualcomm Double Sim
	 * @param context
	 * @param arg0 : 0 is getDeviceId, 1 is getSubscriberId
	 * @return valid numbers, or null on failure
	 */
	public static List getQualcommSimNumbers(Context context,int arg0) {
		List deviceIds = null;
		String deviceId1 = "";
		String deviceId2 = "";
		try {
			// If this class is absent, Class.forName throws and the method returns null.
			Class<?> msimTelephonyManagerClass = Class.forName("android.telephony.MSimTelephonyManager");
			Object msimTelephonyManager = context.getSystemService("phone_msim");
			if (msimTelephonyManager != null) {
				if (arg0 == 0) {
					Method getDeviceIdMethod = msimTelephonyManagerClass.getMethod("getDeviceId", int.class);
					// A null result from either slot makes trim throw, and the catch then returns
					// null for both slots, even if the other slot was readable.
					deviceId1 = ((String)getDeviceIdMethod.invoke(msimTelephonyManager, 0)).trim();
					deviceId2 = ((String)getDeviceIdMethod.invoke(msimTelephonyManager, 1)).trim();
				} else if (arg0 == 1) {
					Method getDeviceIdMethod = msimTelephonyManagerClass.getMethod("getSubscriberId", int.class);
					deviceId1 = ((String)getDeviceIdMethod.invoke(msimTelephonyManager, 0)).trim();
					deviceId2 = ((String)getDeviceIdMethod.invoke(msimTelephonyManager, 1)).trim();
				}
				// The list is only created once both reads succeeded; a mode other than 0 or 1
				// leaves both values empty and yields an empty list.
				deviceIds = new ArrayList();
				if (isValidNumber(deviceId1)) {
					deviceIds.add(deviceId1);
				}
				if (isValidNumber(deviceId2)) {
					deviceIds.add(deviceId2);
				}
			}
		} catch (Exception e) {
			LogUtil.log("getQualcommDoubleSimNumber : " + e.getMessage());
		}
		
		return deviceIds;
	}
	/**
	 * MTK mobile phone SIM card Device id and IMSI acquisition (Gemini methods)
	 * @param context
	 * @param arg0 : 0 is getDeviceId, 1 is getSubscriberId
	 * @return valid numbers, or null on failure
	 */
	private static List getMtkSimNumbers(Context context,int arg0) {
		List deviceIds = null;
		String deviceId1 = "";
		String deviceId2 = "";
		try {
			TelephonyManager manager = getDefaultTelephonyManager(context);
			if (manager != null) {
				Class<?> phoneClass = Class.forName("com.android.internal.telephony.Phone");
				int _GEMINI_SIM_1 = 0;
				int _GEMINI_SIM_2 = 1;
				try {
					// The slot indexes are read from static constants when present; if either
					// field is missing, both fall back to 0 and 1 and the method carries on.
					Field GEMINI_SIM_1 = phoneClass.getField("GEMINI_SIM_1");
					GEMINI_SIM_1.setAccessible(true);
					_GEMINI_SIM_1 = (Integer)GEMINI_SIM_1.get(null);
					Field GEMINI_SIM_2 = phoneClass.getField("GEMINI_SIM_2");
					GEMINI_SIM_2.setAccessible(true);
					_GEMINI_SIM_2 = (Integer)GEMINI_SIM_2.get(null);
				} catch (Exception e) {
					_GEMINI_SIM_1 = 0;
					_GEMINI_SIM_2 = 1;
				}
				
				String methodName = "";
				if (arg0 == 0) {
					methodName = "getDeviceIdGemini";
				} else if (arg0 == 1) {
					methodName = "getSubscriberIdGemini";
				}
				// getDeclaredMethod only finds methods declared on TelephonyManager itself; a mode
				// other than 0 or 1 leaves the name empty, the lookup throws and the result is
				// null.
				Method gemini = TelephonyManager.class.getDeclaredMethod(methodName, int.class);
				deviceId1 = ((String) gemini.invoke(manager, _GEMINI_SIM_1)).trim();
				deviceId2 = ((String) gemini.invoke(manager, _GEMINI_SIM_2)).trim();
				
				deviceIds = new ArrayList();
				if (isValidNumber(deviceId1)) {
					deviceIds.add(deviceId1);
				}
				if (isValidNumber(deviceId2)) {
					deviceIds.add(deviceId2);
				}
			}
		} catch (Exception e) {
			LogUtil.log("getMtkDoubleSimNumber : " + e.getMessage());
		}
		
		return deviceIds;
	}
	
	/**
	 * Returns null for a null context or for any service object that is not a TelephonyManager, so
	 * callers need only one null check.
	 */
	private static TelephonyManager getDefaultTelephonyManager(Context context) {
		if (context == null) return null;
		Object service = context.getSystemService(Context.TELEPHONY_SERVICE);
		return (service instanceof TelephonyManager) ? (TelephonyManager) service : null;
	}

	/**
	 * MTK mobile phone SIM card device Number and IMSI acquisition
	 * through per-slot TelephonyManager instances
	 * @param context
	 * @param arg0 : 0 is getDeviceId, 1 is getSubscriberId
	 * @return valid numbers, or null on failure
	 */
	private static List getMtkSecondSimNumbers(Context context,int arg0) {
		List deviceIds = null;
		String deviceId1 = "";
		String deviceId2 = "";
		try {
			TelephonyManager manager = getDefaultTelephonyManager(context);
			if (manager != null) {
				Class<?> phoneClass = Class.forName("com.android.internal.telephony.Phone");
				int _GEMINI_SIM_1 = 0;
				int _GEMINI_SIM_2 = 1;
				try {
					Field GEMINI_SIM_1 = phoneClass.getField("GEMINI_SIM_1");
					GEMINI_SIM_1.setAccessible(true);
					_GEMINI_SIM_1 = (Integer)GEMINI_SIM_1.get(null);
					Field GEMINI_SIM_2 = phoneClass.getField("GEMINI_SIM_2");
					GEMINI_SIM_2.setAccessible(true);
					_GEMINI_SIM_2 = (Integer)GEMINI_SIM_2.get(null);
				} catch (Exception e) {
					_GEMINI_SIM_1 = 0;
					_GEMINI_SIM_2 = 1;
				}
				
				// getDefault is static, so the manager passed as receiver is ignored; a null
				// manager for either slot causes a NullPointerException below, which is caught and
				// yields null.
				Method getDefault = TelephonyManager.class.getMethod("getDefault", int.class);
				TelephonyManager manager1 = (TelephonyManager)getDefault.invoke(manager, _GEMINI_SIM_1);
				TelephonyManager manager2 = (TelephonyManager)getDefault.invoke(manager, _GEMINI_SIM_2);
				
				if (arg0 == 0) {
					deviceId1 = manager1.getDeviceId().trim();
					deviceId2 = manager2.getDeviceId().trim();
				} else if (arg0 == 1) {
					deviceId1 = manager1.getSubscriberId().trim();
					deviceId2 = manager2.getSubscriberId().trim();
				}
				
				deviceIds = new ArrayList();
				if (isValidNumber(deviceId1)) {
					deviceIds.add(deviceId1);
				}
				if (isValidNumber(deviceId2)) {
					deviceIds.add(deviceId2);
				}
			}
		} catch (Exception e) {
			LogUtil.log("getMtkSecondDoubleSimNumber : " + e.getMessage());
		}
		
		return deviceIds;
	}
	/**
	 * Android L Device id and IMSI acquisition
	 * @param context
	 * @param arg0 : 0 is getDeviceId, 1 is getSubscriberId
	 * @return valid numbers, or null on failure
	 */
	private static List getAndroidLSimNumbers(Context context,int arg0) {
		List deviceIds = null;
		String deviceId1 = "";
		String deviceId2 = "";
		try {
			TelephonyManager manager = getDefaultTelephonyManager(context);
			if (manager != null) {
				// Slot indexes come from SIM_ID_1 and SIM_ID_2, with 0 and 1 as the fallback when
				// those fields cannot be read.
				Class<?> telephonyManagerClass = Class.forName("com.android.internal.telephony.PhoneConstants");
				int _SIM_1 = 0;
				int _SIM_2 = 1;
				try {
					Field sim_slot_1 = telephonyManagerClass.getField("SIM_ID_1");
					sim_slot_1.setAccessible(true);
					_SIM_1 = (Integer)sim_slot_1.get(null);
					Field sim_slot_2 = telephonyManagerClass.getField("SIM_ID_2");
					sim_slot_2.setAccessible(true);
					_SIM_2 = (Integer)sim_slot_2.get(null);
				} catch (Exception e) {
					_SIM_1 = 0;
					_SIM_2 = 1;
				}
				if (arg0 == 0) {
					Method getDeviceIdMethod = TelephonyManager.class.getDeclaredMethod("getDeviceId", int.class);
					deviceId1 = ((String)getDeviceIdMethod.invoke(manager, _SIM_1)).trim();
					deviceId2 = ((String)getDeviceIdMethod.invoke(manager, _SIM_2)).trim();
				} else if (arg0 == 1) {
					Method getDeviceIdMethod = TelephonyManager.class.getDeclaredMethod("getSubscriberId", int.class);
					deviceId1 = ((String)getDeviceIdMethod.invoke(manager, _SIM_1)).trim();
					deviceId2 = ((String)getDeviceIdMethod.invoke(manager, _SIM_2)).trim();
				}
				
				deviceIds = new ArrayList();
				if (isValidNumber(deviceId1)) {
					deviceIds.add(deviceId1);
				}
				if (isValidNumber(deviceId2)) {
					deviceIds.add(deviceId2);
				}
			}
		} catch (Exception e) {
			LogUtil.log("getAndroidLDoubleSimNumber : " + e.getMessage());
		}
		
		return deviceIds;
	}
	
	/**
	 * Accepts lengths 11 to 19 inclusive, measured before trimming, and rejects strings made of
	 * one repeated character. For example, a 15-digit value such as "356938035643809" passes,
	 * "000000000000000" fails as repeated, and a 10-character value fails on length.
	 */
	private static Boolean isValidNumber(String deviceId) {
		boolean isValidSubscriberId = false;
		Integer length;
		if (deviceId == null) { 
			isValidSubscriberId = false;
		} else {
			length = deviceId.length();
			if ((length > 10)
					&& (length < 20) && (!isRepeatedDigits(deviceId.trim()))) { 
				isValidSubscriberId = true;
			}
		}
		return isValidSubscriberId;
	}
	
	/**
	 * Package-level helper that TelephonyManagerFactory uses to resolve any service name to a
	 * TelephonyManager or null.
	 */
	static TelephonyManager getTelephonyManager(Context context,String serviceName) {
		if(context == null) return null;
		Object localObject = context.getSystemService(serviceName);
		return (localObject instanceof TelephonyManager) ? (TelephonyManager) localObject : null;
	}
	
	/**
	 * Checks whether every character equals the first one
	 * @param subscriberId
	 * @return true if all characters are the same, false for null
	 */
	private static Boolean isRepeatedDigits(String subscriberId) {
		boolean isREpeatedDigits = false;
		if (subscriberId != null) {
			char firstDigit = '0';
			if (subscriberId.length() > 0) {
				firstDigit = subscriberId.charAt(0); 
			}
			isREpeatedDigits = true;
			for (int offset = 0; offset < subscriberId.length(); ++offset) {
				if (firstDigit != subscriberId.charAt(offset)) { 
					isREpeatedDigits = false;
					break;
				}
			}
		}
		return isREpeatedDigits;
	}
}
