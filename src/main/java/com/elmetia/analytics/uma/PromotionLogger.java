/*
 * Turns promotion callbacks into analytics events. Impressions, clicks and ad network availability
 * become ad_impression, ad_click and ad_service_available records. These go straight to the
 * EventUploader through Analytics.forwardEvent, without passing through the UmengAnalytics
 * service.
 */
package com.elmetia.analytics.uma;

import com.elmetia.analytics.Analytics;
import com.elmetia.core.AppContext;
import com.elmetia.promotion.KTPromotePosition;
import com.elmetia.promotion.KTPromoteService;
import com.elmetia.promotion.KTPromoteUnit;
import com.elmetia.promotion.KTPromotionAnalytics;

import java.util.HashMap;

public class PromotionLogger implements KTPromotionAnalytics.Logger {

	@Override
	public void logPromoterImpressed(KTPromotePosition position, KTPromoteUnit promoter) {
		// Impression and click events carry the same four parameters, taken from the position's
		// configuration and the promoter unit.
		HashMap<String, Object> eventParams = new HashMap<String, Object>();
		eventParams.put("ad_space_code", position.configuration.positionId);
		eventParams.put("ad_network", promoter.adNetwork());
		eventParams.put("ad_ori_id", promoter.getUnitId());
		eventParams.put("ad_type", position.configuration.type);
		Analytics.forwardEvent(AppContext.getContext(), "ad_impression", eventParams);
	}

	@Override
	public void logPromoterClicked(KTPromotePosition position, KTPromoteUnit promoter) {
		HashMap<String, Object> eventParams = new HashMap<String, Object>();
		eventParams.put("ad_space_code", position.configuration.positionId);
		eventParams.put("ad_network", promoter.adNetwork());
		eventParams.put("ad_ori_id", promoter.getUnitId());
		eventParams.put("ad_type", position.configuration.type);
		Analytics.forwardEvent(AppContext.getContext(), "ad_click", eventParams);
	}

	@Override
	public void logServiceAvailability(KTPromoteService service) {
		HashMap<String, Object> eventParams = new HashMap<String, Object>();
		eventParams.put("ad_network", service.serviceName());
		// Only an availability value of 1 is reported as "1"; every other value becomes "0".
		eventParams.put("available", service.availability() == 1 ? "1" : "0");
		Analytics.forwardEvent(AppContext.getContext(), "ad_service_available", eventParams);
	}

}
