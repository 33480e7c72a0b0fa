/*
 * Defines display strategies, each deciding from its own counters and clock readings whether a
 * promotion position may show content. Each subclass reads its settings in loadConfig through the
 * inherited param lookup, answers checkDisplayable before a display, and updates its state in
 * onPromoteShow after one. isSameKind, besides comparing runtime classes, is where subclasses copy
 * counters from another strategy of the same class, so that state carries over when one strategy
 * instance replaces another. The base class allows every display and records nothing.
 */
package com.elmetia.promotion;

import com.lanvotec.util.KTLog;

public class KTPromoteStrategy extends KTPromoteConfigurable {
	public static final int SCOPE_POSTION = 0;
	public static final int SCOPE_TYPE = 1;
	public static final String TAG = "KTPromoteStrategy";
    public static final boolean VERBOSE = true;
    
	/**
	 * Default rule: nothing blocks a display. Subclasses override this to apply their own limits.
	 */
	protected boolean checkDisplayable(KTPromotePosition position) {
		return true;
	}
	
	/**
	 * Hook called after a display; empty here, so the base strategy keeps no state.
	 */
	protected void onPromoteShow(KTPromotePosition position) {}

	/**
	 * True only when another is non-null and has exactly this runtime class, so a subclass never
	 * matches its parent or a sibling.
	 */
	protected boolean isSameKind(KTPromoteStrategy another) {
		return another != null && another.getClass() == this.getClass();
	}
	
	/**
	 * Blocks a display until a configured number of seconds has passed since the last one recorded
	 * by onPromoteShow.
	 */
	public static class MinInterval extends KTPromoteStrategy {
	    public long mLastDisplayTime;
	    protected int intervalMillis;
	    
	    @Override
	    public boolean checkDisplayable(KTPromotePosition position) {
	        // mLastDisplayTime starts at 0, so the first check passes. With a 5000 ms interval and
	        // a display at t, the check fails until the clock passes t+5000, since the difference
	        // must be strictly greater.
	        boolean ok = System.currentTimeMillis() - mLastDisplayTime > intervalMillis;
	        if (!ok && VERBOSE){
	            KTLog.v(TAG, "[PROMOTE]strategy check failed,type="+code+",time="
	            + (intervalMillis/100));
	        }
	        return ok;
	    }
	    
	    @Override
	    protected void loadConfig() {
	        // The "time" setting is in seconds, default 5, and becomes milliseconds on the next
	        // line: 5 → 5000.
	        intervalMillis = this.param("time", 5);
	        intervalMillis*=1000;
	    }
	    
        @Override
        protected void onPromoteShow(KTPromotePosition position) {
            mLastDisplayTime = System.currentTimeMillis();
        }
        
        /**
         * Copies the last display time from a strategy of the same class, so the interval keeps
         * running across the swap, but the result is false in every case.
         */
        @Override
        protected boolean isSameKind(KTPromoteStrategy another) {
            if (super.isSameKind(another)) {
                mLastDisplayTime = ((MinInterval)another).mLastDisplayTime;
            }
            return false;
        }
	}
	
	/**
	 * Only stores the "time" setting in seconds (default 3); nothing in this class reads it, so
	 * any delay is applied by code that reads timeAsSeconds.
	 */
	public static class DelayDisplay extends KTPromoteStrategy {
	    public int timeAsSeconds;
	    
	    @Override
	    protected void loadConfig() {
	        timeAsSeconds = this.param("time", 3);
	    }
	}
	
	/**
	 * Same shape as DelayDisplay: keeps the "time" setting in seconds, default 3, for callers to
	 * read.
	 */
	public static class DelayClose extends KTPromoteStrategy {
	    public int timeAsSeconds;
	    
	    @Override
	    protected void loadConfig() {
	        timeAsSeconds = this.param("time", 3);
	    }
	}
	
	/**
	 * Caps displays at maxTimes within a window of timeWindow milliseconds; the window starts at
	 * the first display or check and the count resets once the window has elapsed.
	 */
	public static class LimitedTimes extends KTPromoteStrategy {
	    protected int maxTimes;
	    protected int timeWindow;
	    
	    public static final int TIMEUNIT_MINUTE = 1;
	    public static final int TIMEUNIT_HOUR = 2;
	    public static final int TIMEUNIT_DAY = 3;
	    
        public int mTimesTicker;
        public long mStartTime;
        
        @Override
        protected void onPromoteShow(KTPromotePosition position) {
            super.onPromoteShow(position);
            // A zero count means a new window, so the first display of that window sets its start
            // time.
            if (mTimesTicker == 0) {
                mStartTime = System.currentTimeMillis();
            }
            mTimesTicker++;
        }
        
        @Override
        public boolean checkDisplayable(KTPromotePosition position) {
            long time = System.currentTimeMillis();
            // An unset start time means no window exists yet, so the first check opens one at the
            // current time.
            if (mStartTime == 0) mStartTime = time;
            // Once the window has elapsed the count drops to 0, and the next onPromoteShow starts
            // a new window. Example: window 5 minutes, maxTimes 5; after five displays checks fail
            // until more than 300000 ms have passed since mStartTime.
            if (time - mStartTime > timeWindow) {
                mTimesTicker = 0;
            } 
            boolean ok = mTimesTicker < maxTimes;
            if (!ok && VERBOSE){
                KTLog.v(TAG, "[PROMOTE]strategy check failed,type="+code+",times="+maxTimes);
            }
            return ok;
        }
        
        @Override
        protected void loadConfig() {
            // Both settings default to 5. Example: time=5, time_unit=2 gives 5*3600000 = 18000000
            // ms, a 5-hour window.
            timeWindow = this.param("time", 5);
            maxTimes = this.param("times", 5);
            int unit = this.param("time_unit", 0);
            // With time_unit 0 (the default) or any value not listed, the "time" number is used
            // unchanged as milliseconds.
            switch (unit) {
                case TIMEUNIT_MINUTE:
                    timeWindow*=60*1000;
                    break;
                case TIMEUNIT_HOUR:
                    timeWindow*=60*60*1000;
                    break;
                case TIMEUNIT_DAY:
                    timeWindow*=24*60*60*1000;
                    break;
            }
        }
        
        /**
         * Takes over the display count and window start from a strategy of the same class and
         * reports true, so the cap counts displays made before the swap.
         */
        @Override
        protected boolean isSameKind(KTPromoteStrategy another) {
            if (super.isSameKind(another)) {
                LimitedTimes origin = ((LimitedTimes)another);
                this.mTimesTicker = origin.mTimesTicker;
                this.mStartTime = origin.mStartTime;
                return true;
            }
            return false;
        }
	}
	
	/**
	 * Reads a "limit" setting with a floor of 3; nothing in this class uses it.
	 */
	public static class LimitedUnits extends KTPromoteStrategy {
	    int limit;
	    
        
        @Override
        protected void loadConfig() {
            limit = this.param("limit", 5);
            // Example: limit 2 becomes 3, limit 7 stays 7.
            limit = Math.max(3,limit);
        }
        
    }
	
	/**
	 * Counts page views in pageViewTicker: the first display needs at least start views, each
	 * later one at least interval views since the view count at the previous display.
	 */
	public static class PageView extends KTPromoteStrategy {
	    public int pageViewTicker;
	    public boolean isFirstShow = true;
	    public int start;
	    public int interval;
	    public int mLastShowTiker;
	    
	    @Override
	    public boolean checkDisplayable(KTPromotePosition position) {
	        // Example with start 5 and interval 20: the first display is allowed at ticker 5; if
	        // shown then, mLastShowTiker becomes 5 and the next display needs ticker 25.
	        if(isFirstShow) {
	            return pageViewTicker >= start;
	        }
	        return pageViewTicker - mLastShowTiker >= interval;
	    }
	    
	    @Override
	    protected void loadConfig() {
	        start = this.param("start", 5);
	        interval = this.param("interval", 20);
	    }
	    
	    @Override
	    public void onPromoteShow(KTPromotePosition position) {
	        // Clearing isFirstShow switches the check from the start threshold to the interval
	        // rule.
	        isFirstShow = false;
	        mLastShowTiker = pageViewTicker;
	    }
	    
        
        /**
         * Carries the ticker, last-show count and first-show flag over from a strategy of the same
         * class, yet returns false in every case.
         */
        @Override
        protected boolean isSameKind(KTPromoteStrategy another) {
            if (super.isSameKind(another)) {
                PageView origin = (PageView)another;
                mLastShowTiker = origin.mLastShowTiker;
                pageViewTicker = origin.pageViewTicker;
                isFirstShow = origin.isFirstShow;
            }
            return false;
        }
        
	}
	
	/**
	 * Reads settings for list placement: a start index, a base and maximum interval and a step,
	 * each clamped; nothing in this class reads them after loadConfig.
	 */
	public static class List extends KTPromoteStrategy {
	    protected int startIndex;
	    protected int baseInterval;
	    protected int maxInterval;
	    protected int intervalStep;
	    
	    @Override
	    protected void loadConfig() {
	        startIndex = this.param("start", 1);
	        // Values below 1 are raised to 1, so the start index is always at least 1.
	        startIndex = Math.max(1, startIndex);
	        
	        baseInterval = this.param("base_interval", 20);
	        baseInterval = Math.max(20, baseInterval);
	        
	        maxInterval = this.param("max_interval", 8);
	        // maxInterval is never below baseInterval: with the defaults, base 20 and max 8, max
	        // becomes 20; with max_interval 30, it stays 30.
	        maxInterval = baseInterval > maxInterval ? baseInterval:maxInterval;
	        
	        intervalStep = this.param("interval_incremental", 1);
	        // The step is at least 1, so a configured 0 or a negative value becomes 1.
	        intervalStep = Math.max(1, intervalStep);
	    }
	}
}
