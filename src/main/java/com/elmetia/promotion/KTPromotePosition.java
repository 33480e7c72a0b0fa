/*
 * Manages one ad placement. It holds the placement's parsed configuration and a per-position cache
 * of loaded units. It picks an ad network, asks that network's service to load a unit, and reports
 * the result to a listener on the main thread. Single loads go through loadUnit. Paged list loads
 * go through loadUnits: createPageLoadInfo plans the slots, the cache fills them first, and
 * loadUnitsImpl and onUnitLoadSuccess load the rest one at a time. All positions share the static
 * in-flight counter sInLoadingUnits, capped by MAX_ENABLED_INLOADING_UNITS. applyConfiguration
 * must run before any method that reads configuration.
 */
package com.elmetia.promotion;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.lanvotec.util.KTLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@TargetApi(5)
public class KTPromotePosition {

    public static final String TAG = "Ads-ElmeTia";
    public static final boolean VERBOSE = true;

    public static final String POSITION_TOPIC_LIST = "ad_topic_list";
    public static final String POSITION_TOPIC_REPLY = "ad_reply_list";

    public static final String POSITION_VIDEO_PAUSE = "ad_video_pause_pop";
    public static final String POSITION_CLOSE_WINDOW = "ad_close_window";
    public static final String POSITION_PROFILE = "ad_view_profile_banner";
    public static final String POSITION_INBOX = "ad_inbox_list";
    public static final String POSITION_IMAGE_SLIDE_LIST = "ad_image_slide_list";

    /**
     * A configuration whose positionId is not in this fixed list fails isValid.
     */
    static List<String> supportedPositions = Arrays.asList(
            POSITION_TOPIC_LIST,
            POSITION_TOPIC_REPLY,
            POSITION_VIDEO_PAUSE,
            POSITION_CLOSE_WINDOW,
            POSITION_PROFILE,
            POSITION_INBOX,
            POSITION_IMAGE_SLIDE_LIST
    );

    /**
     * Lets the caller turn a loaded unit into its own list item; insertUnitsToList uses unitClass
     * to recognise ad items already in the list.
     */
    static public interface UnitUIProvider
    {
        public Object unitUIItem(KTPromoteUnit unit);
        public Class unitClass();
    }

    /**
     * Parsed server settings for one position; fromJSON fills it and isValid decides whether it is
     * usable.
     */
    static public class Configuration {
        public static final int DISPLAYPOLICY_TIMES_LIMITED = 1; //对同一个unit的播放次数进行限制
        public static final int DISPLAYPOLICY_INTERVAL_DECAY = 2; //对同一个unit的播放间隔进行衰减

        public String positionId;
        public String layoutCode;
        public boolean isEnabled;
        public int type;
        public int displayPolicy;

        static public class AdNetwork extends KTPromoteConfigurable {
            String androidUnitId;
            String displayName;

            @Override
            protected void loadParams() {
                super.loadParams();
                androidUnitId = param("android_unit_id", null);
                displayName = param("display_name", null);
            }

            /**
             * Networks served locally need a non-empty android_unit_id; any other network counts
             * as valid with no further check.
             */
            @Override
            public boolean isValid() {
                if (KTPromoteManager.isLocalService(code)){
                    return !TextUtils.isEmpty(androidUnitId);
                }
                return true;

            }
        }

        /**
         * Both maps are keyed by code and wrap a Hashtable, so put rejects null keys and null
         * values.
         */
        public Map<String,KTPromoteStrategy> strategies = Collections.synchronizedMap(new Hashtable<String, KTPromoteStrategy>());
        public Map<String,AdNetwork> services = Collections.synchronizedMap(new Hashtable<String, AdNetwork>());
        /**
         * Every check must pass: the switch is on, positionId and layoutCode are non-empty,
         * positionId is in supportedPositions, type is from 1 to 3, at least one AdNetwork passes
         * its own isValid, and layoutCode is among KTPromoteManager.SUPPORTED_LAYOUTS.
         */
        public boolean isValid() {
            if (!isEnabled) return false;
            if (TextUtils.isEmpty(positionId) || TextUtils.isEmpty(layoutCode)) return false;
            if (!supportedPositions.contains(positionId)) return false;
            if (type < 1 ||
                    type > 3) return false;
            if (services == null || services.isEmpty()) return false;
            boolean invalid = true;
            for (AdNetwork network : services.values()) {
                if (network.isValid()) {
                    invalid = false;
                    break;
                }
            }
            if (invalid) return false;
            for (String layout : KTPromoteManager.SUPPORTED_LAYOUTS) {
                if (layout.equals(layoutCode)) {
                    return true;
                }
            }

            return false;
        }

        public void verifyParams() {

        }

        /**
         * The switch counts as on only when its value is greater than 0, so a missing key disables
         * the position. Null JSON leaves every field as it was.
         */
        public void fromJSON(JSONObject json) {
            if (json == null) {
                return;
            }

            KTLog.d("PromotionConfigration", "     ");
            KTLog.d("PromotionConfigration", "name = " + json.optString("name"));

            type = json.optInt("type");
            KTLog.d("PromotionConfigration", "type = " + type);


            positionId = json.optString("code");
            KTLog.d("PromotionConfigration", "code = " + positionId);


            isEnabled = json.optInt("switch") > 0;
            KTLog.d("PromotionConfigration", "switch = " + isEnabled);

            layoutCode = json.optString("layout");
            KTLog.d("PromotionConfigration", "layout = " + layoutCode);

            // Strategies are rebuilt from scratch on each call. Services below are only added or
            // replaced by code, so networks from an earlier call stay in the map.
            strategies.clear();
            JSONArray strategysJSON = json.optJSONArray("strategies");
            if (strategysJSON != null) {
                int sc = strategysJSON.length();
                for (int k = 0; k < sc; k++) {
                    JSONObject strategyJSON = strategysJSON.optJSONObject(k);
                    // Entries the manager cannot turn into a strategy come back null and are
                    // skipped.
                    KTPromoteStrategy strategy = KTPromoteManager.createStrategy(strategyJSON);
                    if (strategy != null) {
                        strategies.put(strategy.code, strategy);
                    }
                }
            }

            JSONArray servicesJSON = json.optJSONArray("ad_network");
            if (servicesJSON != null) {
                int c = servicesJSON.length();
                for (int i = 0; i < c; i++) {
                    AdNetwork service = new AdNetwork();
                    service.fromJSON(servicesJSON.optJSONObject(i));
                    services.put(service.code, service);
                }
            }
        }

    }

    /**
     * Per-position switches. isCacheEnabled controls whether loaded units go into cachedUnits and
     * whether loadUnit serves from it. reuseUnitFromOtherPositions lets a fresh unit copy data
     * through KTPromoteManager.cloneDataForUnit instead of making a network load.
     */
    static public class LoadOptions {
        public boolean isLazyLoad = false;
        public boolean isCacheEnabled = true;
        public boolean reuseUnitFromOtherPositions = false;
    }

    public Configuration configuration;
    public LoadOptions loadOptions = new LoadOptions();
    public List<KTPromoteService> services;
    /**
     * Loaded units for this position, oldest first. checkClearCache and onDeactivated trim from
     * index 0, and loadUnit serves index 0 without removing it.
     */
    List<KTPromoteUnit> cachedUnits = Collections.synchronizedList(new ArrayList<KTPromoteUnit>());
    public static final int MAX_ENABLED_INLOADING_UNITS = 10;
    /**
     * Shared by every position. It goes up when a load starts and down in each success or failure
     * callback, so availableLoadTasks limits concurrent loads across the whole app.
     */
    public static int sInLoadingUnits = 0;

    public void applyConfiguration(Context context, Configuration configuration) {
        this.configuration = configuration;
    }

    public List<KTPromoteUnit> availableUnits() {
        return cachedUnits;
    }

    public String nextUnitId(String serviceName) {
        return "ca-app-pub-0000000000000000/0000000000";
    }

    /**
     * Returns the androidUnitId of the configured network whose map key equals serviceName.
     * Returns null when no key matches or the map is null.
     */
    public String getUnitIdByServiceName(String serviceName) {
        if (configuration.services != null) {
            for (Map.Entry<String, Configuration.AdNetwork> serviceEntry : configuration.services.entrySet()) {
                if (serviceName.equals(serviceEntry.getKey())) {
                    Configuration.AdNetwork network = serviceEntry.getValue();
                    return network.androidUnitId;
                }
            }
        }
        return null;
    }

    /**
     * True only when the position's switch is on and KTPromoteManager reports at least one
     * configured network key as enabled.
     */
    public boolean isEnabled() {
        boolean isValidService = false;
        if (configuration.services != null) {
            for (Map.Entry<String, Configuration.AdNetwork> adService : configuration.services.entrySet()) {
                if (KTPromoteManager.isServiceEnabled(adService.getKey())) {
                    isValidService = true;
                    break;
                }
            }
        }

        return configuration.isEnabled && isValidService;
    }

    /**
     * Remaining quota, never negative: with 7 loads in flight it returns 3, and with 12 it returns
     * 0.
     */
    public int availableLoadTasks() {
        if ((MAX_ENABLED_INLOADING_UNITS - sInLoadingUnits) > 0) {
            return MAX_ENABLED_INLOADING_UNITS - sInLoadingUnits;
        }
        return 0;
    }

    /**
     * Builds a unit that is not yet loaded. The manager chooses the network for this position, and
     * that network's service creates the unit with the unit id from configuration. The unit is
     * then wired back to its id, service, this position and the chosen network. Returns null when
     * no network or service is available.
     */
    public KTPromoteUnit nextUnit(Context context, int width, int height) {
        Configuration.AdNetwork adNetwork = KTPromoteManager.nextAdNetwork(this);

        if (adNetwork != null) {
            KTPromoteService promoteService = KTPromoteManager.service(adNetwork);

            if (promoteService != null) {
                String serviceName = promoteService.serviceName();
                String unitId = getUnitIdByServiceName(serviceName);
                KTPromoteUnit unit = promoteService.createPromoteUnit(context, width, height, unitId);

                unit.setUnitId(unitId);
                unit.setService(promoteService);
                unit.setPosition(this);
                unit.preferedAdNetwork = adNetwork;
                return unit;
            }
        }

        return null;
    }

    /**
     * Takes the height from the configured layout; without a layout the listener gets a failure
     * with a null unit.
     */
    public void loadUnit(Context context, int width, LoadListener listener) {
        KTPromoteLayout layout = this.layout();
        if (layout != null) {
            this.loadUnit(context, width, layout.height, listener);
        } else {
            dispatchLoadResult(null, false, listener);
        }
    }

    /**
     * Steps run in a fixed order. The quota is checked first. A cache hit then returns the first
     * cached unit and leaves it in the cache. Otherwise a new unit is made and either filled by
     * cloning from another position or loaded through its service.
     */
    public void loadUnit(final Context context, final int width, final int height, final LoadListener listener) {

        if (availableLoadTasks() == 0) {
            dispatchLoadResult(null, false, listener);
            return;
        }

        if (loadOptions.isCacheEnabled && (cachedUnits != null) && !cachedUnits.isEmpty()) {
            KTPromoteUnit nextAdInfo = cachedUnits.get(0);
            dispatchLoadResult(nextAdInfo, true, listener);
            return;
        }

        KTPromoteUnit nextUnit = nextUnit(context, width, height);
        // When no ad network or service is available, the load fails at once.
        if (nextUnit != null) {

            if (loadOptions.reuseUnitFromOtherPositions) {
                // A clone makes no network request, so this path never touches sInLoadingUnits.
                if (KTPromoteManager.cloneDataForUnit(nextUnit)) {
                    if (loadOptions.isCacheEnabled && !cachedUnits.contains(nextUnit)) {
                        cachedUnits.add(nextUnit);
                    }
                    dispatchLoadResult(nextUnit, true, listener);
                    return;
                }
            }

            // The count goes up before the asynchronous load so that either callback can give the
            // slot back.
            sInLoadingUnits++;

            KTLog.d("Ads-ElmeTia", "[PROMOTE]load unit. service=" +nextUnit.adNetwork() + ",position=" + configuration.positionId + ",unit="+nextUnit.getUnitId());
            nextUnit.getService().loadPromoteUnit(nextUnit, new KTPromoteService.Listener() {
                @Override
                public void onLoadPromoterSuccess(KTPromoteUnit promoter) {
                    KTLog.d("Ads-ElmeTia", "[PROMOTE]load unit success. service=" +promoter.adNetwork() + ",position=" + promoter.getPosition().configuration.positionId + ",unit="+getUnitIdByServiceName(promoter.serviceName()));
                    if (loadOptions.isCacheEnabled) {
                        cachedUnits.add(promoter);
                    }
                    sInLoadingUnits--;
                    dispatchLoadResult(promoter, true, listener);
                }

                @Override
                public void onLoadPromoterFailed(KTPromoteUnit promoter) {
                    KTLog.d("Ads-ElmeTia", "[PROMOTE]load unit failed. service=" +promoter.serviceName() + ",position=" + promoter.getPosition().configuration.positionId + ",unit="+getUnitIdByServiceName(promoter.serviceName()));
                    sInLoadingUnits--;
                    // The failed unit reaches the listener first and is destroyed right after, so
                    // the listener gets a unit that does not stay usable.
                    dispatchLoadResult(promoter, false, listener);
                    promoter.destroy();
                }
            });
        } else {
            dispatchLoadResult(null, false, listener);
        }
    }

    /**
     * Always calls the listener on the main thread. If already on it, the call is direct;
     * otherwise a Handler on the main looper delivers a Message. The unit and listener travel in a
     * map in Message.obj, and the result travels as arg1 (1 or 0). A null listener makes this a
     * no-op.
     */
    public void dispatchLoadResult(final KTPromoteUnit nextAdInfo, final boolean result, final LoadListener listener) {
        if (listener != null) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                listener.onLoadFinish(nextAdInfo, result);
            } else {
                Message m = new Message();
                HashMap<String, Object> p = new HashMap<String, Object>();
                p.put("unit", nextAdInfo);
                p.put("listener", listener);
                m.obj = p;
                m.arg1 = result ? 1 : 0;

                Handler h = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        HashMap<String, Object> p = (HashMap)msg.obj;
                        KTPromoteUnit unit = (KTPromoteUnit)p.get("unit");
                        LoadListener l = (LoadListener)p.get("listener");

                        l.onLoadFinish(unit, msg.arg1 > 0);
                        return false;
                    }
                });
                h.sendMessage(m);
            }
        }
    }

    public interface LoadListener {
        void onLoadFinish(KTPromoteUnit unit/*may be null*/, boolean result);
    }

    /**
     * Uses the layout height and a fixedUnitCount of 1. When the layout is missing, nothing is
     * dispatched and the listener is never called.
     */
    public void loadUnits(Context context, int fromIndex, int count, int width, BatchLoadListener listener) {
        KTPromoteLayout layout = this.layout();
        if (layout != null) {
            loadUnits(context, fromIndex, count, width, layout.height, 1, listener);
        }
    }

    /**
     * Dispatches early with whatever successUnits hold in four cases: the first page is not
     * displayable, the page has no slots, the cache already covers the needed count, or no quota
     * is left. Otherwise it loads at most min(loadCount, availableTasks) units. Without a List
     * strategy, createPageLoadInfo returns null and nothing is dispatched.
     */
    public void loadUnits(Context context, int fromIndex, int count, int width, int height, int fixedUnitCount, BatchLoadListener listener) {
        // 检查广告位是否可用
        if (!isEnabled()) {
            // A disabled position dispatches an empty result and stops here.
            dispatchLoadResult(null, listener);
            return;
        }

        PageLoadInfo loadInfo = createPageLoadInfo(fromIndex, count);

        if (loadInfo != null) {
            loadInfo.fixedUnitCount = fixedUnitCount;
            loadInfo.width = width;
            loadInfo.height = height;

            int loadCount = 0;

            // 第一页检查广告位展现策略
            if (fromIndex == 0 && !checkDisplayable()) {
                dispatchLoadResult(loadInfo, listener);
                return;
            }

            // 输入为空
            if (loadInfo.insertionPos == null) {
                dispatchLoadResult(loadInfo, listener);
                return;
            }

            // 优先填入缓冲池的广告位
            if (!cachedUnits.isEmpty()) {
                loadInfo.successUnits.addAll(cachedUnits);
            }

            // Example: 3 slots and 1 cached unit give a loadCount of 2. With fixedUnitCount 1 it
            // drops to 1, so the single cached unit is already enough, and autoFill later repeats
            // it into the other slots.
            loadCount = loadInfo.insertionPos.size() - loadInfo.successUnits.size();
            if (fixedUnitCount > 0) {
                loadCount = Math.min(loadCount, fixedUnitCount);
            }

            // 缓冲池广告位已够用
            if (loadInfo.successUnits.size() >= loadCount) {
                dispatchLoadResult(loadInfo, listener);
                return;
            }

            int availableTasks = availableLoadTasks();
            // 检查配额
            if (availableTasks == 0) {
                dispatchLoadResult(loadInfo, listener);
                return;
            }

            loadUnitsImpl(context, Math.min(loadCount, availableTasks), loadInfo, listener);
        }
    }

    /**
     * Runs autoFill before reporting, then calls the batch listener on the main thread the same
     * way the single-unit dispatch does; info may be null.
     */
    public void dispatchLoadResult(final PageLoadInfo info, final BatchLoadListener listener) {
        if (info != null) {
            info.autoFill();
        }

        if (listener != null) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                listener.onBatchLoadFinish(info);
            } else {
                Message m = new Message();
                HashMap<String, Object> p = new HashMap<String, Object>();
                p.put("info", info);
                p.put("listener", listener);
                m.obj = p;

                Handler h = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        HashMap<String, Object> p = (HashMap)msg.obj;
                        PageLoadInfo i = (PageLoadInfo)p.get("info");
                        BatchLoadListener l = (BatchLoadListener)p.get("listener");

                        l.onBatchLoadFinish(i);
                        return false;
                    }
                });
                h.sendMessage(m);
            }
        }
    }

    /**
     * Walks the List strategy's slots starting from its 1-based startIndex. itemIndex counts
     * original items, listIndex counts positions once ads are inserted, and the gap grows by
     * intervalStep per ad up to maxInterval. Only slots whose itemIndex falls in [pageCursor,
     * pageCursor+pageSize) are recorded. Example: startIndex 3, baseInterval 5, intervalStep 1 and
     * maxInterval 10 give [2, 8, 15] for items 0–19, and info.startIndex 3 with [0, 9, 19] for
     * items 20–39. insertionPos stays null when the page holds no slot.
     */
    public PageLoadInfo createPageLoadInfo(int pageCursor, int pageSize) {
        KTPromoteStrategy.List listStrategy = (KTPromoteStrategy.List) strategyForType(KTPromoteStrategy.List.class);
        if (listStrategy == null) {
            return null;
        }

        PageLoadInfo info = new PageLoadInfo();
        info.pageCursor = pageCursor;
        info.pageSize = pageSize;

        int pageEnd = pageCursor + pageSize;
        // 原始列表中的位置
        int itemIndex = Math.max(listStrategy.startIndex - 1, 0);
        // 插入广告后列表中的位置
        int listIndex = Math.max(listStrategy.startIndex - 1, 0);
        int unitIndex = 0;

        while (itemIndex < pageEnd) {
            if (itemIndex >= pageCursor) {
                if (info.insertionPos == null) {
                    info.insertionPos = new ArrayList<Integer>();
                    info.startIndex = unitIndex;
                }
                // Subtracting pageCursor and info.startIndex removes earlier items and earlier
                // pages' ads. The offset then counts from the page's first original item and
                // includes this page's earlier ads.
                info.insertionPos.add(listIndex - pageCursor - info.startIndex);
            }

            // 间隔随广告序号递增，但不超过最大间隔
            int step = Math.min(listStrategy.baseInterval + listStrategy.intervalStep * unitIndex, listStrategy.maxInterval);
            itemIndex += step;
            listIndex += step + 1;
            unitIndex++;
        }

        return info;
    }

    /**
     * Plan and result for one page: insertionPos holds slot offsets and successUnits holds the
     * units for them in order. After autoFill, successUnits may contain duplicates.
     */
    public static class PageLoadInfo {
        int width, height;
        int fixedUnitCount;
        int pageCursor, pageSize;
        int startIndex;
        public ArrayList<Integer> insertionPos;
        public ArrayList<KTPromoteUnit> successUnits = new ArrayList<KTPromoteUnit>();

        public boolean hasData() {
            return !successUnits.isEmpty();
        }

        /**
         * Acts only when fixedUnitCount is above 0 and at least one unit exists. It repeats units
         * from the start of successUnits until they match the slot count. Example: 5 slots and
         * [A,B] become [A,B,A,B], then [A,B,A,B,A].
         */
        public void autoFill() {
            if (hasData()) {
                // 总数是否满足？满足就不需要填充
                if (fixedUnitCount > 0) {
                    int needFillCount = insertionPos.size() - successUnits.size();
                    while (needFillCount > 0) {
                        if(needFillCount > successUnits.size()) {
                            successUnits.addAll(successUnits);
                        } else {
                            for (int i = 0; i < needFillCount; i++) {
                                successUnits.add(successUnits.get(i));
                            }
                        }
                        needFillCount = insertionPos.size() - successUnits.size();
                    }
                }
            }
        }
    }

    /**
     * Loads units one after another. Each success or failure callback recurses with
     * remainLoadCount reduced by 1. The result is dispatched once the count reaches 0 or no unit
     * can be made, so a failed load just leaves a slot unfilled.
     */
    public void loadUnitsImpl(final Context context, int remainLoadCount, final PageLoadInfo info, final BatchLoadListener listener) {
        if (remainLoadCount <= 0) {
            dispatchLoadResult(info, listener);
            return;
        }

        KTPromoteUnit nextUnit = null;
        // unloadCount is the slot index for this step. When successUnits already holds a unit at
        // that index, that unit is loaded again instead of a new one being created. Example: 3
        // slots with remainLoadCount 2 give index 1.
        int unloadCount = info.insertionPos.size() - remainLoadCount;


        if (unloadCount < info.successUnits.size()) { // 缓冲池广告位
            nextUnit = info.successUnits.get(unloadCount);
        } else {
            nextUnit = nextUnit(context, info.width, info.height);
        }

        // If no unit can be made, the result gathered so far is dispatched at once.
        if (nextUnit != null) {

            KTLog.d("Ads-ElmeTia", "[PROMOTE]batch load unit. service=" +nextUnit.adNetwork() + ",position=" + configuration.positionId + ",unit="+nextUnit.getUnitId());

            sInLoadingUnits++; // 每发起广告请求更新归还配额

            // Unlike in loadUnit, the counter has already gone up here, and onUnitLoadSuccess
            // lowers it again for the cloned unit.
            if (loadOptions.reuseUnitFromOtherPositions) {
                if (KTPromoteManager.cloneDataForUnit(nextUnit)) {
                    onUnitLoadSuccess(context, nextUnit, info, remainLoadCount, listener);
                    return;
                }
            }

            final int finalRemainLoadCount = remainLoadCount;
            nextUnit.getService().loadPromoteUnit(nextUnit, new KTPromoteService.Listener() {
                @Override
                public void onLoadPromoterSuccess(KTPromoteUnit promoter) {
                    onUnitLoadSuccess(context, promoter, info, finalRemainLoadCount, listener);
                }

                @Override
                public void onLoadPromoterFailed(KTPromoteUnit promoter) {
                    KTLog.d("Ads-ElmeTia", "[PROMOTE]load unit failed. service=" +promoter.serviceName() + ",position=" + promoter.getPosition().configuration.positionId + ",unit="+getUnitIdByServiceName(promoter.serviceName()));
                    sInLoadingUnits--; //加载失败时更新归还配额

                    promoter.destroy();
                    loadUnitsImpl(context, finalRemainLoadCount - 1, info, listener);
                }
            });
        } else {
            dispatchLoadResult(info, listener);
        }

    }

    /**
     * Gives back the quota slot, caches the unit if caching is enabled, appends it to the page
     * result and moves on to the next load.
     */
    public void onUnitLoadSuccess(final Context context, KTPromoteUnit promoter, final PageLoadInfo info, int remainLoadCount, final BatchLoadListener listener) {
        KTLog.d("Ads-ElmeTia", "[PROMOTE]load unit success. service=" +promoter.adNetwork() + ",position=" + promoter.getPosition().configuration.positionId + ",unit="+getUnitIdByServiceName(promoter.serviceName()));
        sInLoadingUnits--; //加载成功时更新归还配额
        if (loadOptions.isCacheEnabled) {
            cachedUnits.add(promoter);
        }
        info.successUnits.add(promoter);

        loadUnitsImpl(context, remainLoadCount - 1, info, listener);
    }

    public interface BatchLoadListener {
        void onBatchLoadFinish(PageLoadInfo info);
    }

    /**
     * With isOnlyCleardExpired, expired units are collected first and removed afterwards, so
     * cachedUnits is not changed while it is being iterated. Otherwise every cached unit is
     * destroyed and the list is emptied.
     */
    public void clearCache(Context context, boolean isOnlyCleardExpired) {

        KTLog.d("Ads-ElmeTia", "[PROMOTE]clear all cache");

        if (isOnlyCleardExpired) {
            ArrayList<KTPromoteUnit> tempCache = new ArrayList<KTPromoteUnit>();

            for (KTPromoteUnit unit : cachedUnits) {
                if (unit.isExpired()) {
                    tempCache.add(unit);
                }
            }

            for (KTPromoteUnit unit : tempCache) {
                cachedUnits.remove(unit);
                unit.destroy();
            }
        } else {
            for (KTPromoteUnit unit : cachedUnits) {
                unit.destroy();
            }

            cachedUnits.clear();
        }
    }

    /**
     * Holds the manager-wide unit total at 30 or below by destroying this position's oldest units.
     * Example: 34 units in total means up to 4 are removed from the front of cachedUnits, or fewer
     * if this cache runs out first.
     */
    public void checkClearCache() {
        final int cacheUnitCount = 30; // 缓存池总广告个数
        int leftCount = cacheUnitCount - KTPromoteManager.countUnits();
        if (leftCount < 0) {
            int leftNeedClearCount = -leftCount;
            int clearUnitsCount = 0;

            while (leftNeedClearCount > clearUnitsCount) { // 索引越大的缓存越新，优先清理缓冲池前段广告
                if (cachedUnits.isEmpty()) {
                    break;
                }

                KTPromoteUnit unit = cachedUnits.get(0);
                cachedUnits.remove(0);
                unit.destroy();

                clearUnitsCount++;
            }

            KTLog.v("Ads-ElmeTia", "[PROMOTE]clear cache. cleared = " + clearUnitsCount);
        }
    }

    public void pause() {
        KTLog.d("Ads-ElmeTia", "[PROMOTE]pause");
        for (KTPromoteUnit unit : cachedUnits) {
            unit.pause();
        }
    }

    public void resume() {
        KTLog.d("Ads-ElmeTia", "[PROMOTE]resume");
        for (KTPromoteUnit unit : cachedUnits) {
            unit.resume();
        }
    }

    public boolean isShowInterstitialAd(Context context, String id) {
        return true;
    }

    /**
     * When the position is disabled, this removes every list item whose exact class is unitClass
     * instead of inserting. Otherwise it finds the page's first original item and inserts UI items
     * at itemCursor plus each insertionPos offset, in order, so each insert already accounts for
     * the earlier ones. It stops at the first offset past the list end or when units run out.
     */
    public void insertUnitsToList(List list, PageLoadInfo loadInfo, UnitUIProvider unitUIProvider) {
        if (!loadInfo.successUnits.isEmpty()) {

            if (!isEnabled()) {
                ArrayList<Object> toRemoveUnitUI = new ArrayList<Object>();
                Class unitUIClass = unitUIProvider.unitClass();

                for (Object item : list) {
                    boolean match = (item.getClass() == unitUIClass);
                    if (match) {
                        toRemoveUnitUI.add(item);
                    }
                }

                list.removeAll(toRemoveUnitUI);
            } else {


                int itemCount = 0;
                Class UIClass = unitUIProvider.unitClass();

                // 找到本页第一个非广告条目在列表中的位置
                int itemCursor = 0;
                // Counts non-ad items until the count exceeds pageCursor, which leaves the loop on
                // the page's first original item. Example: with pageCursor 20 and 20 items plus 3
                // ads before the page, it stops at index 23. If the list is shorter, itemCursor
                // ends at list.size().
                for (int length = list.size(); itemCursor < length; itemCursor++) {
                    Object o = list.get(itemCursor);
                    if (!o.getClass().isAssignableFrom(UIClass)) {
                        itemCount++;
                    }

                    if (itemCount > loadInfo.pageCursor) {
                        break;
                    }
                }

                int insertCursor = 0;
                int insertCount = loadInfo.insertionPos.size();
                while (insertCursor < insertCount && insertCursor < loadInfo.successUnits.size()) {
                    int insertPosition = itemCursor + loadInfo.insertionPos.get(insertCursor);

                    if (insertPosition > list.size()) {
                        break;
                    }

                    list.add(insertPosition, unitUIProvider.unitUIItem(loadInfo.successUnits.get(insertCursor)));
                    insertCursor++;
                }
            }
        }
    }

    /**
     * Returns the first strategy whose own class is type or a supertype of it, or null when none
     * matches. Hashtable iteration order is unspecified, so with several matches the pick is not
     * fixed.
     */
    public KTPromoteStrategy strategyForType(Class type) {
        KTPromoteStrategy result = null;

        Collection<KTPromoteStrategy> allStrategies = configuration.strategies.values();
        for (KTPromoteStrategy strategy : allStrategies) {
            if (strategy.getClass().isAssignableFrom(type)) {
                result = strategy;
                break;
            }
        }

        return result;
    }

    public KTPromoteLayout layout() {
        return KTPromoteManager.findLayout(configuration.layoutCode);
    }

    /**
     * Every strategy must allow display, and the first refusal wins. The manager's per-type check
     * is applied last on both paths.
     */
    public boolean checkDisplayable() {
        if (configuration.strategies == null) {
            return KTPromoteManager.checkDisplayableForType(configuration.type);
        }

        Collection<KTPromoteStrategy> allStrategies = configuration.strategies.values();
        for (KTPromoteStrategy strategy : allStrategies) {
            boolean ret = strategy.checkDisplayable(this);
            if (ret == false) {
                return ret;
            }
        }

        return KTPromoteManager.checkDisplayableForType(configuration.type);
    }

    /**
     * Notifies every strategy first, then the manager.
     */
    public void onShow() {
        if (configuration.strategies != null) {
            Collection<KTPromoteStrategy> allStrategies = configuration.strategies.values();
            for (KTPromoteStrategy strategy : allStrategies) {
                strategy.onPromoteShow(this);
            }
        }

        KTPromoteManager.notifyPromoteShow(this);
    }

    public KTPromoteUnit firstCache() {
        if (cachedUnits == null || cachedUnits.isEmpty()) {
            return null;
        }

        return cachedUnits.get(0);
    }

    /**
     * Returns true when the cache already has units. Otherwise it tries to build a unit and fill
     * it from another position's data, which happens only when reuseUnitFromOtherPositions is set.
     * It returns false when the layout, the unit or the clone is missing or fails.
     */
    public boolean checkCache(Context context, int viewWidth) {

        /*
            缓存为空，则从已有的数据中拷贝(如果允许）
         */

        if (cachedUnits == null || cachedUnits.isEmpty()) {
            KTPromoteLayout layout = this.layout();
            if (layout == null) {
                return false;
            }

            KTPromoteUnit unit = nextUnit(context, viewWidth, layout.height);
            if (unit == null) {
                return false;
            }

            if (loadOptions.reuseUnitFromOtherPositions) {
                if (KTPromoteManager.cloneDataForUnit(unit)) {
                    if (loadOptions.isCacheEnabled && !cachedUnits.contains(unit)) {
                        cachedUnits.add(unit);
                    }
                    return true;
                } else {
                    return false;
                }
            }

            return false;
        }

        return true;
    }

    /**
     * Copies data into dst from the first cached unit that accepts dst and whose copy succeeds;
     * returns false when none does.
     */
    public boolean cloneDataTo(KTPromoteUnit dst) {
        if (cachedUnits != null) {
            for (KTPromoteUnit unit : cachedUnits) {
                if (unit.isCanReuseByUnit(dst)) {
                    if (unit.cloneDataTo(dst)) {
                        return true;
                    }
                }
            }
        }

        return false;

    }

    void clearUnits() {
        cachedUnits.clear();
    }

    /**
     * After notifying every cached unit, keeps only the first one in the list, drops the rest, and
     * then applies the global cache limit.
     */
    public void onDeactivated() {
        for (KTPromoteUnit unit : cachedUnits) {
            unit.onDeactivated();
        }

        if (!cachedUnits.isEmpty()) {
            KTPromoteUnit unit = cachedUnits.get(0);
            cachedUnits.clear();
            cachedUnits.add(unit);
        }

        checkClearCache();
    }

    public void log(String msg) {
        KTLog.d(TAG, "[" + configuration.positionId + "]"+msg);
    }
}
