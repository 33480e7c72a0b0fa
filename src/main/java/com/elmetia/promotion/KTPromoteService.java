/*
 * Contract that each ad service implements: it is initialised with keys and an endpoint, reports
 * its name and availability, and creates units and loads them asynchronously, reporting through
 * Listener.
 */
package com.elmetia.promotion;

import android.content.Context;

import java.util.Map;

public interface KTPromoteService {

    int AVAILABILITY_UNKNOWN = 0;
    int AVAILABILITY_AVAILABLE = 1;
    int AVAILABILITY_UNAVAILABLE = 2;

    static public class Configuration {
        public String appKey;
        public String AppSecret;
        public String apiUrl;
        public Map<String, Object> extras;
    }

    static public interface Listener {
        public void onLoadPromoterSuccess(KTPromoteUnit promoter);
        public void onLoadPromoterFailed(KTPromoteUnit promoter);
    }

    public void initWithConfiguration(Context context, Configuration configuration);
    public String serviceName();
    public boolean isMediation();
    public int availability();
    KTPromoteUnit createPromoteUnit(Context context, int width, int height, String unitId);
    /**
     * KTPromotePosition gives back its load quota and continues its batch only from these Listener
     * callbacks.
     */
    void loadPromoteUnit(KTPromoteUnit request, Listener listener);
    public void start(Context context);
    public void setTestMode(boolean isTest);
}
