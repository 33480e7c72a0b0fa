/*
 * Forwards promoter impressions, clicks and service availability to a single static Logger. Calls
 * are dropped silently while no logger is set, and setLogger replaces any earlier one.
 */
package com.elmetia.promotion;

public class KTPromotionAnalytics {
	public static Logger sLogger;
	
	public static void logPromoterImpressed(KTPromotePosition position, KTPromoteUnit promoter) {
		if (sLogger != null) {
			sLogger.logPromoterImpressed(position, promoter);
		}
	}
	
	public static void logPromoterClicked(KTPromotePosition position, KTPromoteUnit promoter) {
		if (sLogger != null) {
			sLogger.logPromoterClicked(position, promoter);
		}
	}
	
	public static void logServiceAvailability(KTPromoteService service) {
	    if (sLogger != null) {
	        sLogger.logServiceAvailability(service);
	    }
	}
	
	public static void setLogger(Logger logger) {
		sLogger = logger;
	}
	
	/**
	 * Receiver of analytics events; set through setLogger.
	 */
	public static interface Logger {
		public void logPromoterImpressed(KTPromotePosition position, KTPromoteUnit promoter);
		public void logPromoterClicked(KTPromotePosition position, KTPromoteUnit promoter);
		public void logServiceAvailability(KTPromoteService service);
	}
}
