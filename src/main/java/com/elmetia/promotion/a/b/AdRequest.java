/*
 * Builds and sends the ad request, and separately looks up the advertising id that the request may
 * include. fetchAdvertisingId stores the id and tracking flag in static fields, sets adIdState to
 * 2 and then signals a handler. requestAds reads those fields at call time, so a request sent
 * before that signal carries no gaid or ad_track parameters.
 */
package com.elmetia.promotion.a.b;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.core.ApiUrls;
import com.elmetia.core.AppContext;
import com.elmetia.network.request.RequestManager;
import com.elmetia.support.ToastUtil;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;

public class AdRequest {

    public static String advertisingId;
    public static boolean limitAdTracking;

    public static int adIdState = 0; // set to 2 once the advertising id lookup has finished

    /**
     * Sends one request built from the caller's params plus device make, model, brand, screen size
     * in pixels, device name and user agent. Responses are parsed as AdResponse. The method
     * returns whatever RequestManager.sendRequest returns.
     */
    public static int requestAds(Map params, KTNetRequestAdapter listener) {

        KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("game/ad/request", 3), false, listener);

        Set<String> keys = params.keySet();

        for (String key : keys) {
            request.addParameter(key, params.get(key));
        }
        request.addParameter("make", Build.MANUFACTURER);
        request.addParameter("model", Build.MODEL);
        request.addParameter("brand", Build.BRAND);

        int width, height;
        DisplayMetrics metrics = AppContext.getContext().getResources().getDisplayMetrics();
        width = metrics.widthPixels;
        height = metrics.heightPixels;
        request.addParameter("device_width", width);
        request.addParameter("device_height", height);
        request.addParameter("device_type", Build.DEVICE);

        request.addParameter("user_agent", ToastUtil.getUserAgent(AppContext.getContext()));

        request.setHttpMethod(1);
        request.setSuccessClass(com.elmetia.promotion.a.a.AdResponse.class);

        // The tracking flag is sent only together with a non-empty id: 1 when tracking is limited,
        // 0 otherwise.
        if (!TextUtils.isEmpty(advertisingId)) {
            request.addParameter("gaid", advertisingId);
            request.addParameter("ad_track", limitAdTracking ? 1 : 0);
        }

        return RequestManager.sendRequest(request);
    }

    /**
     * Runs either on the lookup thread or on the caller's thread; message 0 is then handled on the
     * handler's own thread.
     */
    static void notifyFinished(Handler handler) {
        adIdState = 2;
        handler.obtainMessage(0).sendToTarget();
    }

    // Reads the advertising id through Google Play services by reflection on a background thread.
    public static void fetchAdvertisingId(final Handler handler) {
        try {
            // Loading the class by name avoids a compile-time dependency on Play services. When
            // the class is absent, the ClassNotFoundException path notifies the handler at once on
            // the calling thread.
            final Class adClientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");

            if (adClientClass != null) {
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            Context context = AppContext.getContext();
                            Method m = adClientClass.getDeclaredMethod("getAdvertisingIdInfo", Context.class);

                            if (m != null) {
                                // getAdvertisingIdInfo is a static method, so the receiver passed
                                // to invoke is ignored.
                                Object adInfo = m.invoke(adClientClass, context);

                                if (adInfo != null) {
                                    m = adInfo.getClass().getDeclaredMethod("getId");
                                    if (m != null) {
                                        advertisingId = (String) m.invoke(adInfo);
                                    }

                                    m = adInfo.getClass().getDeclaredMethod("isLimitAdTrackingEnabled");
                                    if (m != null) {
                                        limitAdTracking = ((Boolean) m.invoke(adInfo)).booleanValue();
                                    }
                                }

                                AdRequest.notifyFinished(handler);
                            }

                        } catch (Exception e) {
                            // Any reflection or lookup failure still signals the handler and
                            // leaves the id and flag as they were.
                            AdRequest.notifyFinished(handler);
                        }
                    }
                };

                thread.start();

            } else {
                notifyFinished(handler);
            }

            // Returning here skips the fallback notify below, which only the
            // ClassNotFoundException path reaches.
            return;
        } catch (ClassNotFoundException e) {
        }

        notifyFinished(handler);
    }

}
