/*
 * Keeps all promotion state in static fields shared by every caller. applyConfiguration rebuilds
 * the positions and the per-type strategies from server data, and registerService and setEnabled
 * bring up the ad services. preload and startPreload ask positions to load units, which pick
 * networks through nextAdNetwork. checkDisplayableForType and notifyPromoteShow consult the type
 * strategies, and the unit callbacks update caches and load counts. The maps are synchronized
 * wrappers, and every loop runs over a copy so that a concurrent change does not disturb it.
 */
package com.elmetia.promotion;

import android.content.Context;
import android.text.TextUtils;

import com.lanvotec.util.SysUtils;
import com.elmetia.core.ApiUrls;
import com.elmetia.core.AppContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The promotion system: the positions configured from the server's ad configuration, the ad
 * services registered to load their units, the supported layouts, the app-wide rules and the
 * load counts per ad network.
 *
 * The configuration ("ad_config" of the game configuration) is
 * {"kt_close_ad_style": 1, "disable_full_click": ["network", ...], "ad_spaces": [position, ...]},
 * each position as KTPromotePosition.Configuration reads it. A strategy whose params hold
 * "scope": 1 (SCOPE_TYPE) is shared by every position of the same type.
 */
public class KTPromoteManager {

    /**
     * App-wide rules: adStyleForKtClose is what a close of the main window shows first (1 a
     * promotion page, 2 a popup, other values nothing); preloadEnabledStartTime is when
     * preloading was enabled.
     */
    public static class AppStrategies {
        public int adStyleForKtClose;
        public long preloadEnabledStartTime;
    }

    /**
     * Units loaded from one ad network.
     */
    public static class AdLoadStatistics {
        public int successCount;
    }

    /**
     * findLayout pairs each code with the height at the same index, so adding a layout means
     * adding its height at the same place in LAYOUT_HEIGHTS.
     */
    public static final String[] SUPPORTED_LAYOUTS = {
            KTPromoteUIProvider.LAYOUT_CODE_BANNER,
            KTPromoteUIProvider.LAYOUT_CODE_BANNER_LARGE,
            KTPromoteUIProvider.LAYOUT_CODE_PAGE,
            KTPromoteUIProvider.LAYOUT_CODE_POPUP,
            KTPromoteUIProvider.LAYOUT_CODE_FULLSCREEN,
            KTPromoteUIProvider.LAYOUT_CODE_CARD
    };
    /**
     * Unit heights in dp of the supported layouts, in the same order: the standard 50 dp banner,
     * 250 dp rectangle and 480 dp interstitial.
     */
    static final int[] LAYOUT_HEIGHTS = { 50, 250, 480, 250, 480, 250 };

    public static KTPromoteUIProvider UIProvider;
    public static AppStrategies appStrategies = new AppStrategies();
    /**
     * Keyed by ad network; a network gets its entry with its first load, successful or not.
     */
    public static Map<String, AdLoadStatistics> sUnitsLoadStatistics = Collections.synchronizedMap(new HashMap<String, AdLoadStatistics>());

    /**
     * sContext is overwritten by applyConfiguration, registerService and setEnabled.
     * checkRefreshUnits uses it, so it is null until one of those has run.
     */
    static Context sContext;
    /**
     * sEnabled starts false, so nothing preloads or shows until setEnabled(context, true).
     */
    static boolean sEnabled;
    /**
     * sCacheEnabled is the cache flag given to positions created later; setsCacheEnabled also
     * pushes it to the existing positions.
     */
    static boolean sCacheEnabled = true;
    /**
     * Positions to preload once a service becomes available, asked for while none was.
     */
    static int sPendingPreload;
    /**
     * Linked maps keep insertion order. Positions are therefore walked and preloaded in the order
     * ad_spaces listed them, and services are searched in registration order.
     */
    static final Map<String, KTPromotePosition> sPositions = Collections.synchronizedMap(new LinkedHashMap<String, KTPromotePosition>());
    static final Map<String, KTPromoteService> sServices = Collections.synchronizedMap(new LinkedHashMap<String, KTPromoteService>());
    /**
     * Holds, per position type, the strategies with scope SCOPE_TYPE, keyed by code. A type's map
     * is created on first use and kept across later configurations.
     */
    static final Map<Integer, Map<String, KTPromoteStrategy>> sTypeStrategies = Collections.synchronizedMap(new HashMap<Integer, Map<String, KTPromoteStrategy>>());
    /**
     * Holds the last value nextAdNetwork handed out per position id; no entry means none has been
     * handed out yet.
     */
    static final Map<String, Integer> sNetworkCursors = Collections.synchronizedMap(new HashMap<String, Integer>());
    /**
     * Refilled from disable_full_click on each applyConfiguration.
     */
    static final Set<String> sNoFullClickNetworks = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Replaces the configured positions with the valid ones of the configuration. A position
     * configured again keeps its object (and its cached units) and its strategies' counters;
     * a position left out is cleared and dropped.
     */
    public static void applyConfiguration(Context context, JSONObject json) {
        // json is read without a null check, so callers must pass an object.
        sContext = context;
        appStrategies.adStyleForKtClose = json.optInt("kt_close_ad_style");
        // Cleared before refilling, so a network dropped from the list no longer matches
        // disableFullClickForAdNetwok.
        sNoFullClickNetworks.clear();
        JSONArray noFullClick = json.optJSONArray("disable_full_click");
        for (int i = 0; noFullClick != null && i < noFullClick.length(); i++) {
            sNoFullClickNetworks.add(noFullClick.optString(i));
        }

        // New positions are collected apart from sPositions, so lookups during the loop still find
        // the old objects to reuse.
        Map<String, KTPromotePosition> configured = new LinkedHashMap<String, KTPromotePosition>();
        JSONArray spaces = json.optJSONArray("ad_spaces");
        for (int i = 0; spaces != null && i < spaces.length(); i++) {
            KTPromotePosition.Configuration configuration = new KTPromotePosition.Configuration();
            configuration.fromJSON(spaces.optJSONObject(i));
            // An entry failing isValid is skipped. If its id belonged to an old position, that
            // position is cleared below like any other left out.
            if (!configuration.isValid()) {
                continue;
            }
            KTPromotePosition position = sPositions.get(configuration.positionId);
            if (position == null) {
                position = new KTPromotePosition();
                // A new position takes the current cache flag; a reused one keeps whatever
                // setsCacheEnabled last gave it.
                position.loadOptions.isCacheEnabled = sCacheEnabled;
            } else {
                // Counters move from the old configuration's strategies to the new ones before the
                // new configuration is applied to the position.
                carryOver(position.configuration.strategies, configuration.strategies);
            }
            // Type-scoped strategies leave the configuration before the position sees it, so they
            // count once for the whole type rather than per position.
            takeTypeStrategies(configuration);
            position.applyConfiguration(context, configuration);
            // A positionId listed twice leaves only the later entry's position in configured.
            configured.put(configuration.positionId, position);
        }

        // positions() copies the old set, so positions dropped here are cleared before sPositions
        // is replaced.
        for (KTPromotePosition position : positions()) {
            if (!configured.containsValue(position)) {
                position.clearCache(context, false);
            }
        }
        sPositions.clear();
        sPositions.putAll(configured);
    }

    /**
     * Each new strategy takes the counters of an old one of its kind.
     */
    static void carryOver(Map<String, KTPromoteStrategy> from, Map<String, KTPromoteStrategy> to) {
        // isSameKind runs for every new-old pair, so n new and m old strategies give n×m calls;
        // which pairs match is decided inside it.
        for (KTPromoteStrategy strategy : new ArrayList<KTPromoteStrategy>(to.values())) {
            for (KTPromoteStrategy old : new ArrayList<KTPromoteStrategy>(from.values())) {
                strategy.isSameKind(old);
            }
        }
    }

    /**
     * Moves the type-scoped strategies out of the position into those of its type, where a
     * strategy of the same code is replaced, its counters carried over.
     */
    static void takeTypeStrategies(KTPromotePosition.Configuration configuration) {
        Map<String, KTPromoteStrategy> typeStrategies = sTypeStrategies.get(configuration.type);
        if (typeStrategies == null) {
            typeStrategies = Collections.synchronizedMap(new LinkedHashMap<String, KTPromoteStrategy>());
            sTypeStrategies.put(configuration.type, typeStrategies);
        }
        // Iterates a copy because the loop removes entries from configuration.strategies.
        for (KTPromoteStrategy strategy : new ArrayList<KTPromoteStrategy>(configuration.strategies.values())) {
            // A strategy without a scope param defaults to SCOPE_POSTION and stays with its
            // position.
            if (strategy.param("scope", KTPromoteStrategy.SCOPE_POSTION) == KTPromoteStrategy.SCOPE_TYPE) {
                configuration.strategies.remove(strategy.code);
                KTPromoteStrategy old = typeStrategies.get(strategy.code);
                // Only the old strategy with the same code is handed to isSameKind.
                if (old != null) {
                    strategy.isSameKind(old);
                }
                // The new object replaces the old one, so later type checks use the newly
                // configured values.
                typeStrategies.put(strategy.code, strategy);
            }
        }
    }

    /**
     * The strategy a configuration entry names by its code, or null for an unknown code.
     */
    public static KTPromoteStrategy createStrategy(JSONObject json) {
        if (json == null) {
            return null;
        }
        // Codes match exactly and case-sensitively; a missing or empty code returns null like any
        // unknown one.
        String code = json.optString("code");
        KTPromoteStrategy strategy;
        if ("min_interval".equals(code)) {
            strategy = new KTPromoteStrategy.MinInterval();
        } else if ("delay_display".equals(code)) {
            strategy = new KTPromoteStrategy.DelayDisplay();
        } else if ("delay_close".equals(code)) {
            strategy = new KTPromoteStrategy.DelayClose();
        } else if ("limited_times".equals(code)) {
            strategy = new KTPromoteStrategy.LimitedTimes();
        } else if ("limited_units".equals(code)) {
            strategy = new KTPromoteStrategy.LimitedUnits();
        } else if ("page_view".equals(code)) {
            strategy = new KTPromoteStrategy.PageView();
        } else if ("list".equals(code)) {
            strategy = new KTPromoteStrategy.List();
        } else {
            return null;
        }
        // fromJSON runs after the subclass is chosen, so its hooks read params for that kind.
        strategy.fromJSON(json);
        return strategy;
    }

    public static KTPromotePosition positionById(String positionId) {
        return sPositions.get(positionId);
    }

    /**
     * Returns a snapshot copy, so callers can loop while sPositions is replaced or changed.
     */
    static List<KTPromotePosition> positions() {
        return new ArrayList<KTPromotePosition>(sPositions.values());
    }

    public static void setsCacheEnabled(boolean enabled) {
        // Set first, so positions that applyConfiguration creates later get the same flag.
        sCacheEnabled = enabled;
        for (KTPromotePosition position : positions()) {
            position.loadOptions.isCacheEnabled = enabled;
        }
    }

    /**
     * Registers a service once, under its service name; it starts when the manager is enabled.
     */
    public static void registerService(Context context, KTPromoteService service) {
        sContext = context;
        // A later service with a name already taken is ignored, even if it is a different object,
        // and it is never initialized.
        if (sServices.containsKey(service.serviceName())) {
            return;
        }
        KTPromoteService.Configuration configuration = new KTPromoteService.Configuration();
        configuration.appKey = AppContext.getAppKey();
        configuration.AppSecret = AppContext.getSecret();
        configuration.apiUrl = ApiUrls.getServer();
        // Initialized before it is put in the map, so serviceFor hands out only services that have
        // been initialized.
        service.initWithConfiguration(context, configuration);
        sServices.put(service.serviceName(), service);
        // A service registered after setEnabled(true) starts at once; one registered before is
        // started by setEnabled.
        if (sEnabled) {
            service.start(context);
        }
    }

    /**
     * Enabling starts the registered services; while disabled nothing is preloaded or shown.
     */
    public static void setEnabled(Context context, boolean enabled) {
        sContext = context;
        boolean wasEnabled = sEnabled;
        sEnabled = enabled;
        // Only a change from false to true starts services, so a repeated setEnabled(true) starts
        // nothing twice; disabling stops no service here.
        if (enabled && !wasEnabled) {
            for (KTPromoteService service : new ArrayList<KTPromoteService>(sServices.values())) {
                service.start(context);
            }
        }
    }

    public static void onServiceAvailabilityChanged(Context context, KTPromoteService service, int availability) {
        KTPromotionAnalytics.logServiceAvailability(service);
        // Any service becoming available runs the deferred preload. For example,
        // startPreload(context, 3) with no service available stores 3, and the first available
        // service later triggers startPreload(context, 3).
        if (availability == KTPromoteService.AVAILABILITY_AVAILABLE && sPendingPreload > 0) {
            startPreload(context, sPendingPreload);
        }
    }

    /**
     * A service run on the device (not a mediation) registered under this network code: its
     * networks need their own unit id.
     */
    public static boolean isLocalService(String adNetwork) {
        KTPromoteService service = sServices.get(adNetwork);
        return service != null && !service.isMediation();
    }

    /**
     * The service registered under the network's code, else a mediation service, which loads
     * units of any network through the ad server.
     */
    static KTPromoteService serviceFor(String adNetwork) {
        KTPromoteService service = sServices.get(adNetwork);
        if (service == null) {
            // Falls back to the first mediation service in registration order; with none, null is
            // returned.
            for (KTPromoteService registered : new ArrayList<KTPromoteService>(sServices.values())) {
                if (registered.isMediation()) {
                    return registered;
                }
            }
        }
        return service;
    }

    public static KTPromoteService service(KTPromotePosition.Configuration.AdNetwork adNetwork) {
        return serviceFor(adNetwork.code);
    }

    public static boolean isServiceEnabled(String adNetwork) {
        KTPromoteService service = serviceFor(adNetwork);
        return service != null && service.availability() == KTPromoteService.AVAILABILITY_AVAILABLE;
    }

    /**
     * The position's networks that are valid and whose service is available, taken in turn; null
     * when there is none.
     */
    public static KTPromotePosition.Configuration.AdNetwork nextAdNetwork(KTPromotePosition position) {
        List<KTPromotePosition.Configuration.AdNetwork> networks = new ArrayList<KTPromotePosition.Configuration.AdNetwork>();
        // The list is rebuilt on every call, so a change in a service's availability alters the
        // rotation at once.
        for (KTPromotePosition.Configuration.AdNetwork network : new ArrayList<KTPromotePosition.Configuration.AdNetwork>(position.configuration.services.values())) {
            if (network.isValid() && isServiceEnabled(network.code)) {
                networks.add(network);
            }
        }
        if (networks.isEmpty()) {
            return null;
        }
        Integer cursor = sNetworkCursors.get(position.configuration.positionId);
        // The cursor counts calls per position, not a list index. With three usable networks,
        // successive calls give indices 0, 1, 2, 0. If one drops out when the cursor is 4, the
        // next call gives 5 % 2 = 1.
        int next = cursor == null ? 0 : cursor + 1;
        sNetworkCursors.put(position.configuration.positionId, next);
        return networks.get(next % networks.size());
    }

    /**
     * The display name the configuration gives the network, or null.
     */
    public static String adNetworkName(String adNetwork) {
        // Positions are searched in configuration order; the first one naming the network with a
        // non-empty displayName wins.
        for (KTPromotePosition position : positions()) {
            KTPromotePosition.Configuration.AdNetwork network = position.configuration.services.get(adNetwork);
            if (network != null && !TextUtils.isEmpty(network.displayName)) {
                return network.displayName;
            }
        }
        return null;
    }

    public static boolean disableFullClickForAdNetwok(String adNetwork) {
        return sNoFullClickNetworks.contains(adNetwork);
    }

    public static KTPromoteLayout findLayout(String layoutCode) {
        for (int i = 0; i < SUPPORTED_LAYOUTS.length; i++) {
            if (SUPPORTED_LAYOUTS[i].equals(layoutCode)) {
                // Returns a new object per call; an unknown code returns null. For example,
                // LAYOUT_CODE_POPUP, at index 3, gives height 250.
                return new KTPromoteLayout(LAYOUT_HEIGHTS[i]);
            }
        }
        return null;
    }

    /**
     * Nothing shows while the manager is disabled; otherwise every strategy of the type must
     * allow it.
     */
    public static boolean checkDisplayableForType(int type) {
        if (!sEnabled) {
            return false;
        }
        Map<String, KTPromoteStrategy> strategies = sTypeStrategies.get(type);
        if (strategies != null) {
            for (KTPromoteStrategy strategy : new ArrayList<KTPromoteStrategy>(strategies.values())) {
                // Strategies are asked with a null position, since they guard the whole type; a
                // type with no type strategies is always displayable while enabled.
                if (!strategy.checkDisplayable(null)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static void notifyPromoteShow(KTPromotePosition position) {
        // Only the type-scoped strategies are told of the show; the position's own strategies are
        // not touched here.
        Map<String, KTPromoteStrategy> strategies = sTypeStrategies.get(position.configuration.type);
        if (strategies != null) {
            for (KTPromoteStrategy strategy : new ArrayList<KTPromoteStrategy>(strategies.values())) {
                strategy.onPromoteShow(position);
            }
        }
    }

    public static void preload(Context context, String positionId) {
        KTPromotePosition position = positionById(positionId);
        if (position != null) {
            preload(context, position);
        }
    }

    /**
     * Loads one unit into an enabled position's empty cache, as wide as the screen; returns
     * whether a load started.
     */
    static boolean preload(Context context, KTPromotePosition position) {
        // Skipped while disabled, when the position is disabled, or when it already holds a cached
        // unit, so preloading never asks for a second unit.
        if (!sEnabled || !position.isEnabled() || position.firstCache() != null) {
            return false;
        }
        int width = SysUtils.px2dip(context, context.getResources().getDisplayMetrics().widthPixels);
        // Returns true once the load is requested, not when it succeeds.
        position.loadUnit(context, width, null);
        return true;
    }

    /**
     * Preloads up to count positions. Asked while no service is available yet, it runs once one
     * becomes available.
     */
    public static void startPreload(Context context, int count) {
        // Reset first, so this call consumes any deferred request whatever happens next.
        sPendingPreload = 0;
        boolean available = false;
        for (KTPromoteService service : new ArrayList<KTPromoteService>(sServices.values())) {
            available |= service.availability() == KTPromoteService.AVAILABILITY_AVAILABLE;
        }
        if (!available) {
            sPendingPreload = count;
            return;
        }
        int started = 0;
        for (KTPromotePosition position : positions()) {
            // started < count is tested first, so once count loads have started no further
            // position is tried. For example, with count 2 and positions A (already cached), B and
            // C, A returns false, and B and C start.
            if (started < count && preload(context, position)) {
                started++;
            }
        }
    }

    /**
     * Drops the expired units of every position.
     */
    public static void checkRefreshUnits() {
        for (KTPromotePosition position : positions()) {
            position.clearCache(sContext, true);
        }
    }

    public static boolean cloneDataForUnit(KTPromoteUnit unit) {
        for (KTPromotePosition position : positions()) {
            // Positions are tried in configuration order, skipping the unit's own; the first
            // position that copies its data into the unit ends the search.
            if (position != unit.getPosition() && position.cloneDataTo(unit)) {
                return true;
            }
        }
        return false;
    }

    public static int countUnits() {
        int count = 0;
        for (KTPromotePosition position : positions()) {
            // Reads each position's cachedUnits directly, without copying.
            count += position.cachedUnits.size();
        }
        return count;
    }

    /**
     * A clicked unit is shown no more: it and the units reusing its data leave every cache.
     */
    public static void onPromoteUnitInvalidated(KTPromoteUnit unit) {
        for (KTPromotePosition position : positions()) {
            // Each cache is copied before removing, so the loop is not disturbed; units reusing
            // the invalidated unit's data leave with it.
            for (KTPromoteUnit cached : new ArrayList<KTPromoteUnit>(position.cachedUnits)) {
                if (cached == unit || cached.isReusedFromUnit(unit)) {
                    position.cachedUnits.remove(cached);
                }
            }
        }
    }

    public static void onUnitLoad(KTPromoteUnit unit, boolean success) {
        String adNetwork = unit.adNetwork();
        AdLoadStatistics statistics = sUnitsLoadStatistics.get(adNetwork);
        // A failed load still creates the entry, so a network with only failures reads
        // successCount 0.
        if (statistics == null) {
            statistics = new AdLoadStatistics();
            sUnitsLoadStatistics.put(adNetwork, statistics);
        }
        if (success) {
            statistics.successCount++;
        }
    }
}
