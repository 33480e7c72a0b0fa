/*
 * Implements a promotion service that loads one ad per unit from the mediation endpoint and fires
 * tracking URLs for load, impression and click. start marks the service available once the
 * advertising-id fetch answers on the main thread. MediationUnit.loadAd sends size, position and
 * per-network load counts, keeps the first ad returned and calls onLoad, which resets the report
 * flags and fires the load trackers. Tracker requests run on one shared single-thread executor,
 * and failed ones go back into a shared retry list until their retry count drops below 0.
 */
package com.elmetia.promotion.mediation;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.lanvotec.net.KTNetDefaultDispatcher;
import com.lanvotec.net.KTNetModelParser;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.net.KTNetResponse;
import com.elmetia.promotion.KTPromoteManager;
import com.elmetia.promotion.KTPromoteService;
import com.elmetia.promotion.KTPromoteUIProvider;
import com.elmetia.promotion.KTPromoteUnit;
import com.elmetia.promotion.a.b.AdRequest;
import com.elmetia.promotion.a.a.AdResponse;
import com.elmetia.promotion.b.AdInstallViewProvider;
import com.elmetia.support.ToastUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@TargetApi(8)
public class MediationService implements KTPromoteService {
    public static MediationService instance;
    /**
     * Lazily creates one shared instance; synchronized so concurrent first calls get the same
     * object.
     */
    public synchronized static final MediationService getInstance() {
        if (instance == null) {
            instance = new MediationService();
        }
        return instance;
    }
    
    Context context;

    @Override
    public void initWithConfiguration(Context context,
            Configuration configuration) {
        this.context = context;
    }
    
    @Override
    public KTPromoteUnit createPromoteUnit(Context context, int width, int height, String promoteId) {
        MediationUnit unit = new MediationUnit(context);
        unit.adHeight = height;
        unit.adWidth = width;
        return unit;
    }

    @Override
    public void loadPromoteUnit(KTPromoteUnit unit, Listener listener) {
        // The unit must be a MediationUnit, as made by createPromoteUnit, because it is cast
        // before loading.
        if (unit != null) {
            ((MediationUnit)unit).loadAd(listener);
        }
    }

    @Override
    public String serviceName() {
        return "ElmeTiaMediation";
    }

    @Override
    public void setTestMode(boolean testMode) {
        
    }

    @Override
    public void start(Context context) {
        // The handler runs on the main looper; any message it receives sets availability to 1 and
        // tells the manager. Until then availability stays 0.
        AdRequest.fetchAdvertisingId(new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                availabilityState = 1;
                KTPromoteManager.onServiceAvailabilityChanged(context, MediationService.this, availabilityState);
                return false;
            }
        }));
    }
    
    public int availabilityState; 
    
    @Override
    public int availability() {
        return availabilityState;
    }
    
    @Override
    public boolean isMediation() {
        return true;
    }
    public static class MediationUnit extends KTPromoteUnit{
        public AdResponse.Ad adInfo;
        public Context context;
        public boolean clickReported;
        public boolean impressionReported;
        public int adWidth;
        public int adHeight;
        public MediationUnit(Context context) {
            this.context = context;
        }
        
        @Override
        public long cacheValidTime() {
            return 30*60*1000;
        }
        
        @Override
        public String adNetwork() {
        	return adInfo==null?super.adNetwork():adInfo.networkCode;
        }
        
        public View adView;
        @Override
        public synchronized View getView(Context context, Map params) {
        	if (adView != null) {
        		return adView;
        	}
            if (dataStatus() != DATA_STATUS_LOADSUCCESS  || adInfo == null) {
            	return null;
            }
            final View[] views = AdInstallViewProvider.getInstance().createViews(context, this, params);
            if (views != null && views.length > 0) {
            	adView = views[0];
            	View.OnClickListener clickListener = new View.OnClickListener() {
					@Override
                    public void onClick(View v) {
						onClicked();
                    }
				};
				// By default the whole root view is clickable; for networks the manager excludes,
				// only the other returned views, such as the call-to-action, get the listener.
				boolean addClickForRoot = !KTPromoteManager.disableFullClickForAdNetwok(adInfo.networkCode);
				if (addClickForRoot) {
					adView.setOnClickListener(clickListener);
				} else {
					for (View view : views) {
						if (adView != view && view != null) {
							view.setOnClickListener(clickListener);
						}
					}
				}
            	return adView;
            }
            return null;
        }
        
        public static ThreadPoolExecutor executor;
        public static KTNetModelParser modelParser;
        
        /**
         * Synchronized so the lazily created executor and parser are made once. A request whose
         * retry count is below 0 or whose URL is empty is dropped.
         */
        public static synchronized void sendTracker(final TrackingRequest trackingRequest) {
        	if (!trackingRequest.isValid()) {
        		return;
        	}
        	try{
        		if (executor == null) {
        			// One worker, idle for up to 15 s, with room for 30 queued requests; a further
        			// submission can be rejected, and the catch below requeues it.
        			executor = new ThreadPoolExecutor(1, 1, 15L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(30));
        		}
        		
        		if (modelParser == null) {
        			modelParser = new KTNetModelParser() {
						@Override
						public Object parseSuccessModel(KTNetRequest request,
								KTNetResponse response, Object givenParseData) {
							return givenParseData;
						}
						
						@Override
						public Object parseFailureModel(KTNetRequest request,
								KTNetResponse response, Object givenParseData) {
							return givenParseData;
						}
						
						@Override
						public boolean checkSuccess(KTNetRequest request,
								KTNetResponse response, Object givenParseData) {
							// Only HTTP 200 counts as success; any other status goes to the
							// failure path and requeues.
							return response.statusCode == 200;
						}
					};
        		}
        		
        		KTNetRequest request = new KTNetRequest();
        		request.setURL(trackingRequest.url);
        		request.setExecuteService(executor);
        		request.setModelParser(modelParser);
        		if (trackingRequest.headers != null) {
        			for (String key: trackingRequest.headers.keySet()) {
        				request.addHttpHeader(key,trackingRequest.headers.get(key));
        			}
        		}
        		request.addListener(new KTNetRequestAdapter(){
        			@Override
        			public void onNetRequestComplete(KTNetRequest request,
        					boolean success, Object successModel,
        					Object failureModel) {
        				if (!success) {
        					requeueTracker(trackingRequest);
        				}
        			}
        		});
        		KTNetDefaultDispatcher dispatcher = new KTNetDefaultDispatcher();
        		dispatcher.dispatchRequest(request);
        	} catch(Exception e) {
        		requeueTracker(trackingRequest);
        	}
        }
        
        /**
         * Each failure takes one retry: starting at 3, the request stays queued after failures
         * leaving 2, 1 and 0, and is removed once the count reaches -1. contains() keeps one entry
         * per request object.
         */
        public static void requeueTracker(TrackingRequest trackingRequest) {
			trackingRequest.retryCount--;
			if (trackingRequest.isValid()) {
				if (!retryQueue.contains(trackingRequest)) {
					retryQueue.add(trackingRequest);
				}
			} else {
				retryQueue.remove(trackingRequest);
			}
        }
        
        public static List<TrackingRequest> retryQueue = Collections.synchronizedList(new ArrayList<TrackingRequest>());
        public static class TrackingRequest {
        	String url;
        	Map<String, String> headers;
        	int retryCount = 3;
        	
        	public boolean isValid() {
        		return retryCount >= 0 && !TextUtils.isEmpty(url);
        	}
        }
        
		/**
		 * Applies every replacement in order, each working on the previous result, so later macros
		 * see earlier substitutions.
		 */
		public static String applyMacros(Context context, String url, AdResponse.Ad adInfo) {
			if (adInfo != null && adInfo.reportReplacements != null) {
				for (AdResponse.Ad.ReportReplacement replacement: adInfo.reportReplacements) {
					url = replacement.resolve(context, url);
				}
			}
			return url;
		}
        
        /**
         * adInfo must be set, since its headers are attached to every tracker; each URL becomes
         * its own request with macros resolved.
         */
        public void sendTrackingUrls(Context context, List<String> urls) {
        	if (urls != null) {
        		for (String url: urls) {
        			TrackingRequest request = new TrackingRequest();
        			request.url = applyMacros(context, url, adInfo);
        			request.headers = adInfo.httpHeaders;
        			sendTracker(request);
        		}
        	}
        }
        
        @Override
        public void onLoad(boolean success) {
            super.onLoad(success);
            // Resets both flags so a newly loaded ad reports one impression and one click; on
            // success the cached view is dropped so getView builds one for the new ad.
            clickReported = impressionReported = false;
            if (success) {
                adView = null;
                sendTrackingUrls(context, adInfo.loadUrls);
            }
        }
        
        /**
         * when impressed the view on screen
         */
        @Override
        public void logImpressed() {
            // Analytics is logged on each call, but the impression URLs fire only once per load.
            super.logImpressed();
            if (!impressionReported) {
                impressionReported = true;
                sendTrackingUrls(context, adInfo.showUrls);
            }
        }

        @Override
        public void onClicked() {
            // The base handler logs, notifies and invalidates first; the landing URL is then
            // handed to the view provider for in-app ads or opened otherwise.
            super.onClicked();
            if (adInfo.inAppOpen) {
                AdInstallViewProvider.ignore(adInfo.landingUrl);
            } else {
                ToastUtil.openUrl(adInfo.landingUrl);
            }
            if (!clickReported) {
                clickReported = true;
                sendTrackingUrls(context, adInfo.clickUrls);
            }
        }

        @Override
        public String serviceName() {
            KTPromoteService service = this.getService();
            return service != null ? service.serviceName() : null;
        }

        @Override
        public void pause() {
            //do nothing
        }

        @Override
        public void resume() {
            //do nothing
        }

        @Override
        public void destroy() {
            adInfo = null;
            context = null;
        }
        
        @Override
        public Object reuseIdentifier() {
            // The loaded ad object itself is the identifier, so a unit filled by cloneDataTo,
            // which shares the same ad object, counts as reused from its source.
            return adInfo;
        }
        
        @Override
        public boolean cloneDataTo(KTPromoteUnit another) {
            boolean cloned;
            // Copies only the ad reference, not the view or report flags; fails when no ad is
            // loaded or the target is another unit type.
            if (adInfo != null && another instanceof MediationUnit) {
                MediationUnit targetUnit = (MediationUnit)another;
                targetUnit.adInfo = adInfo;
                cloned = true;
            } else {
                cloned = false;
            }
            return cloned;
        }

        public void loadAd(final KTPromoteService.Listener listener) {
            HashMap<String, String> params = new HashMap<String, String>(); 
            params.put("ad_unit_width", String.valueOf(adWidth));
            params.put("ad_unit_height", String.valueOf(adHeight));
            params.put("ad_num", String.valueOf(1));
            // The unit needs a position with a configuration set before loading, since its
            // position id is sent as the ad space code.
            params.put("ad_space_code", this.getPosition().configuration.positionId);
            
            Map<String, KTPromoteManager.AdLoadStatistics> adLoadStatistics = KTPromoteManager.sUnitsLoadStatistics;
            StringBuilder adnetworkLoadStatistics = new StringBuilder(adLoadStatistics.size());
            // Builds "network:successCount" pairs joined by commas, skipping local services; e.g.
            // two networks with 3 and 0 successes give "netA:3,netB:0". The parameter is left out
            // when nothing remains.
            for(String adNetwork:adLoadStatistics.keySet()) {
            	if (KTPromoteManager.isLocalService(adNetwork)) {
            		continue;
            	}
            	if(adnetworkLoadStatistics.length()>0) {
                    adnetworkLoadStatistics.append(',');
                }
                adnetworkLoadStatistics.append(adNetwork);
                adnetworkLoadStatistics.append(':');
                adnetworkLoadStatistics.append(adLoadStatistics.get(adNetwork).successCount);
            }
            if(adnetworkLoadStatistics.length()>0) {
                params.put("adnetwork_load_statistics", adnetworkLoadStatistics.toString());
            }
            
            KTNetRequestAdapter listenerAdapter = new KTNetRequestAdapter(){
                @Override
                public void onNetRequestComplete(KTNetRequest request,
                        boolean success, Object successModel, Object failureModel) {
                    if (success) {
                        AdResponse response = (AdResponse)successModel;
                        if (!response.ads.isEmpty()) {
                            // Only the first ad is used. onLoad runs before the status becomes
                            // success, so listeners reached from onLoad still see the previous
                            // status.
                            adInfo = response.ads.get(0);
                            onLoad(true);
                            setDataStatus(DATA_STATUS_LOADSUCCESS);
                            if (listener != null) listener.onLoadPromoterSuccess(MediationUnit.this);
                        } else {
                            onLoad(false);
                            if (listener != null) listener.onLoadPromoterFailed(MediationUnit.this);
                        }
                    } else {
                        onLoad(false);
                        if (listener != null) listener.onLoadPromoterFailed(MediationUnit.this);
                    }
                }};
            AdRequest.requestAds(params, listenerAdapter);
        }
        
        
		@Override
		public void onDeactivated() {
			// Dropping the cached view makes the next getView build and wire a new one.
			adView = null;
		}

		@Override
		public CharSequence title() {
			return adInfo != null ? adInfo.title : null;
		}

		@Override
		public CharSequence subtitle() {
			return adInfo != null ? adInfo.subtitle : null;
		}

		@Override
		public CharSequence description() {
			return adInfo != null ? adInfo.description : null;
		}

		@Override
		public CharSequence iconUrl() {
			return adInfo != null ? adInfo.icon : null;
		}

		@Override
		public CharSequence imageUrl() {
			return adInfo != null ? adInfo.image : null;
		}

		@Override
		public int contentType() {
			// Without a loaded ad the unit reports content type; otherwise the ad's own type
			// decides the layout.
			return adInfo != null ? adInfo.adType : KTPromoteUIProvider.CONTENT_TYPE_CONTENT;
		}
    }
}
