/*
 * Parses an ad server reply into a list of Ad objects and fills placeholders in tracking URLs. The
 * top-level fromJSON reads the network code, HTTP headers and report replacements once. It gives
 * those same instances to every Ad it builds, and then each Ad parses its own content and URL
 * lists. ReportReplacement.resolve later rewrites a URL string by swapping its key for either the
 * configured value or a device value from a shared static table. That table is filled by the first
 * resolve call that needs it.
 */
package com.elmetia.promotion.a.a;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.elmetia.model.JsonModel;
import com.elmetia.support.ToastUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdResponse implements JsonModel {

    /**
     * One parsed ad. The enclosing response assigns networkCode, httpHeaders and
     * reportReplacements before fromJSON runs, and fromJSON leaves them unchanged.
     */
    public static class Ad implements JsonModel {
        public String networkCode;
        public List<String> loadUrls;
        public List<String> showUrls;
        public List<String> clickUrls;

        public Map<String, String> httpHeaders;
        public List<ReportReplacement> reportReplacements;

        public int adType;
        
        /**
         * Wall-clock milliseconds at which fromJSON parsed this ad; it stays zero when fromJSON
         * gets a null object.
         */
        public long loadTime;
        
        public String title;
        public String description;
        public String cta;
        public int rating;
        public String icon;
        public String image;
        public String landingUrl;
        public String subtitle;
        public boolean inAppOpen;

        /**
         * One placeholder rule: key is the text to find in a URL and value is a fixed replacement.
         * type only changes how $TS is rendered.
         */
        public static class ReportReplacement implements JsonModel {
            public String key;
            public String value;
            public int type;

            /**
             * Shared by all instances. This class fills it only while it is empty, so values
             * captured on the first fill are reused afterwards.
             */
            public static Map<String, String> values = Collections.synchronizedMap(new HashMap<String, String>());

            @Override
            public void fromJSON(JSONObject json, String rawString) {
                if (json != null) {
                    key = json.optString("key");
                    value = json.optString("value");
                    type = json.optInt("type");
                }
            }

            /**
             * Returns source with every occurrence of key replaced. A non-empty value is used as
             * is; otherwise the key is looked up in the shared table, and $TS is computed on each
             * call. Example: key $TS with empty value and a clock at 12345 ms gives "12" for type
             * 1 and "12345" for any other type.
             */
            synchronized public String resolve(Context context, String source) {
                String convertedValue = value;

                if (TextUtils.isEmpty(convertedValue)) {

                    if (values.isEmpty()) {
                        values.put("$DEVICE_ID", ToastUtil.getDeviceId(context));
                        values.put("$COUNTY", Locale.getDefault().getCountry());
                        values.put("$LANG", Locale.getDefault().getLanguage());
                        values.put("$MODEL", Build.MODEL);
                        values.put("$OS", "android");
                        values.put("$OS_VERSION", Build.VERSION.RELEASE);

                    }

                    convertedValue = values.get(key);

                    // type 1 means the timestamp is sent in seconds, otherwise in milliseconds
                    if ("$TS".equals(key)) {
                        long timestamp = System.currentTimeMillis();
                        convertedValue = type == 1 ? String.valueOf(timestamp / 1000) : String.valueOf(timestamp);
                    }

                }

                // An unknown key or an empty result leaves the placeholder in the string rather
                // than erasing it.
                if (!TextUtils.isEmpty(convertedValue)) {
                    source = source.replace(key, convertedValue);
                }

                return source;
            }

        }

        @Override
        public void fromJSON(JSONObject json, String rawString) {
            if (json != null) {

                // Display fields are read only when a content object is present. Missing entries
                // become empty strings, zero or false through the opt getters.
                JSONObject contentObject = json.optJSONObject("content");

                if (contentObject != null) {
                    title = contentObject.optString("title");
                    description = contentObject.optString("description");
                    landingUrl = contentObject.optString("landing_url");
                    cta = contentObject.optString("cta");
                    icon = contentObject.optString("icon");
                    image = contentObject.optString("image");
                    rating = contentObject.optInt("rating");
                    subtitle = contentObject.optString("subtitle");
                    inAppOpen = contentObject.optBoolean("inapp_open");
                }

                adType = json.optInt("ad_type");

                // Each list comes from the matching JSON array; the load list is read from the
                // load_over key.
                loadUrls = ToastUtil.jsonToList(json.optJSONArray("load_over"));
                showUrls = ToastUtil.jsonToList(json.optJSONArray("show_urls"));
                clickUrls = ToastUtil.jsonToList(json.optJSONArray("click_urls"));

                loadTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Synchronized list rebuilt by fromJSON. It is cleared only when the reply carries an ads
     * array, so a reply without one keeps the previous ads.
     */
    public List<Ad> ads = Collections.synchronizedList(new ArrayList<Ad>());

    @Override
    public void fromJSON(JSONObject json, String rawString) {
        if (json != null) {
            JSONArray adsArray = json.optJSONArray("ads");

            if (adsArray != null) {
                String networkCode = json.optString("network_code");

                JSONObject headersObject = json.optJSONObject("http_headers");

                // Stays null when http_headers is absent. Otherwise one map is shared by reference
                // across all ads of this reply.
                Map<String, String> httpHeaders = null;
                if (headersObject != null) {
                    httpHeaders = new HashMap<String, String>();

                    Iterator<String> keys = headersObject.keys();

                    while (keys.hasNext()) {
                        String key = keys.next();
                        httpHeaders.put(key, headersObject.optString(key));
                    }
                }

                ads.clear();

                // Stays null when the array is absent or empty, so an Ad's reportReplacements may
                // be null. Otherwise entries are parsed in order, and the single list is shared by
                // all ads.
                List<Ad.ReportReplacement> reportReplacements = null;
                JSONArray replacementsArray = json.optJSONArray("report_replacements");

                if (replacementsArray != null && replacementsArray.length() > 0) {
                    int numReplacements = replacementsArray.length();
                    reportReplacements = new ArrayList<Ad.ReportReplacement>(numReplacements);

                    for (int i = 0; i < numReplacements; i++) {
                        Ad.ReportReplacement replacement = new Ad.ReportReplacement();
                        replacement.fromJSON(replacementsArray.optJSONObject(i), null);

                        reportReplacements.add(replacement);
                    }
                }

                for (int i = 0, len = adsArray.length(); i < len; i++) {
                    Ad ad = new Ad();

                    ad.networkCode = networkCode;
                    ad.httpHeaders = httpHeaders;
                    ad.reportReplacements = reportReplacements;

                    // Parsed after the shared fields are set. A null entry still adds an Ad that
                    // carries only the shared fields.
                    ad.fromJSON(adsArray.optJSONObject(i), null);

                    ads.add(ad);

                }

            }

        }
    }
}
