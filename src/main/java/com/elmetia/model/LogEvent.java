/*
 * Base for log records: each subclass supplies its own parameters, and toLogMap adds the type,
 * time and connection type.
 */
package com.elmetia.model;

import com.lanvotec.util.SysUtils;
import com.elmetia.core.AppContext;

import java.util.Map;

public abstract class LogEvent {
	public String logType;
	/**
	 * Time and connection type are captured when the event is built, and toLogMap sends the time
	 * in whole seconds.
	 */
	public long logTime = System.currentTimeMillis();
	public String connectType = SysUtils.getConnectionType(AppContext.getContext());

	/**
	 * 将日志转换成一个map，logType, logTime, connectType属性一并在map中构建
	 */
	public Map toLogMap() {
		Map map = buildParams();
		if (map != null) {
			map.put("log_type", logType);
			map.put("log_time", String.valueOf(logTime/1000));
			map.put("connect_type", connectType);
		}
		return map;
	}

	/**
	 * 是否可以上报
	 */
	public boolean isReportable() {
		return true;
	}

	/**
	 * 构建该条日志所特有的属性
	 */
	public abstract Map buildParams();

}
