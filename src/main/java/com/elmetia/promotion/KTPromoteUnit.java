/*
 * Base class for one loadable promotion item, owned by a KTPromotePosition and filled by a
 * KTPromoteService. Subclasses load data, call onLoad with the outcome so that the load time is
 * stamped and KTPromoteManager is told, and build views through getView. Clicks and impressions go
 * to KTPromotionAnalytics; a click also posts a notification and invalidates the unit with the
 * manager. Reuse is decided by reuseIdentifier and cloneDataTo, which default to no reuse.
 */
package com.elmetia.promotion;

import android.content.Context;
import android.view.View;

import com.lanvotec.config.Identifiable;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;

import java.util.Map;

public abstract class KTPromoteUnit implements Identifiable {
	public static final boolean VERBOSE = true;
	/**
	 * Status codes held in status; a new unit starts at 0, the not-loaded value.
	 */
	public static int DATA_STATUS_NOTLOAD = 0;
	public static int DATA_STATUS_LOADSUCCESS = 1;
	public static int DATA_STATUS_LOADFAILED = 2;
    
    public int status;
    
    public String mUnitId;
    public KTPromoteService mService;
    public KTPromotePosition mPosition;
    public KTPromotePosition.Configuration.AdNetwork preferedAdNetwork;
    public long mLoadSuccessTime;
    
    public static final String NOTIFICATION_CLICKED = "kt.pr.unit.clicked";
    
    public abstract String serviceName();
    /**
     * Uses the preferred network's code when one is set, otherwise the service name.
     */
    public String adNetwork() {
        return preferedAdNetwork == null ? serviceName() : preferedAdNetwork.code;
    }
    public abstract void pause();
    public abstract void resume();
    public abstract void destroy();
	public abstract View getView(Context context, Map params);
    
    public int dataStatus() {
        return status;
    }
    public void setDataStatus(int status){
        this.status = status;
    }
	
	public void setService(KTPromoteService service) {
		mService = service;
	}
	
	public KTPromoteService getService() {
	    return mService;
	}
	
	public void setPosition(KTPromotePosition position) {
		mPosition = position;
	}
	
	public KTPromotePosition getPosition() {
		return mPosition;
	}
	
	public void logImpressed() {
		KTPromotionAnalytics.logPromoterImpressed(mPosition, this);
	}
	
	public void logClicked() {
		KTPromotionAnalytics.logPromoterClicked(mPosition, this);
	}

	public String getUnitId() {
		return mUnitId;
	}
	
	public void setUnitId(String unitId) {
		mUnitId = unitId;
	}
	
	@Override
	public String getId() {
		return mUnitId;
	}
	
	/**
	 * fill another unit with this unit's data
	 * @param another
	 * @return true if success 
	 */
	public boolean cloneDataTo(KTPromoteUnit another) {
	    return false;
	}
	
	/**
	 * return true if least one of reuseIdentifier or cloneDataTo is implemented
	 * @param another
	 * @return
	 */
	public boolean isCanReuseByUnit(KTPromoteUnit another) {
	    return false;
	}
	
	/**
	 * identifier compared by {@link #isReusedFromUnit(KTPromoteUnit)}
	 */
	public Object reuseIdentifier() {
	    return null;
	}
	
    /**
     * Compares identifiers by reference, not equals, and a null identifier never matches, so with
     * the base reuseIdentifier this is always false.
     */
    public boolean isReusedFromUnit(KTPromoteUnit another) {
        return reuseIdentifier() != null //目前只支持这种判断方式
                && reuseIdentifier() == another.reuseIdentifier();
    }
	
	public boolean refresh(boolean delayed) {
		return false;
	}
	
	public long cacheValidTime() {
		// 1800000 ms is 30 minutes.
		return 1800000L;
	}
	
	public boolean isExpired() {
		// A unit that never loaded keeps mLoadSuccessTime at 0, so it counts as expired.
		return System.currentTimeMillis() - mLoadSuccessTime > cacheValidTime();
	}
	
	/**
	 * Order: analytics first, then a queued notification carrying the unit as obj and its position
	 * as extra, then the manager invalidates the unit.
	 */
	public void onClicked() {
		logClicked();
		Notification notification = new Notification(NOTIFICATION_CLICKED);
		notification.obj = this;
		notification.extra = mPosition;
		NotificationCenter.enqueueNotification(notification);
		KTPromoteManager.onPromoteUnitInvalidated(this);
	}

	public void onDeactivated() {
	}
	
	/**
	 * Drops the message when no position is set; otherwise prefixes the network name, e.g.
	 * "[net]loaded".
	 */
	public void log(String msg) {
	    if (getPosition() != null) {
	        getPosition().log("[" + adNetwork() + "]" + msg);
	    }
	}
	
    /**
     * The success time is stamped before the manager hears of the load, so isExpired already sees
     * the fresh time when the manager reacts. Failures leave the old time in place.
     */
    public void onLoad(boolean success) {
        if (success) {
            mLoadSuccessTime = System.currentTimeMillis();
        }
        
        KTPromoteManager.onUnitLoad(this, success);
    }
	
	public CharSequence title() {
		return null;
	}
	
	public CharSequence subtitle() {
		return null;
	}
	
	public CharSequence description() {
		return null;
	}
	
	public CharSequence iconUrl() {
		return null;
	}
	
	public CharSequence imageUrl() {
		return null;
	}
	
	/**
	 * Defaults to content layout; subclasses return the install type for install items.
	 */
	public int contentType() {
		return KTPromoteUIProvider.CONTENT_TYPE_CONTENT;
	}
	
}
