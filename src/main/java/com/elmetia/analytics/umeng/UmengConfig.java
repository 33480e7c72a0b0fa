/*
 * Thresholds for the send interval, flushing and cache trimming used by UmengAnalytics.
 */
package com.elmetia.analytics.umeng;

public class UmengConfig {
	
	long defaultIntervalMillis = 30*1000;//30秒 
	long sendIntervalMillis = 4*10*1000;//40秒
	int flushEventCount = 30;	//超过30个数据之后,通过网络通信上传到后台
	int maxCachedEvents = 200;
	int trimBatchSize = 50;	
}
