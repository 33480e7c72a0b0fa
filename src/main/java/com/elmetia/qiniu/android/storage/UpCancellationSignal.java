package com.elmetia.qiniu.android.storage;

import com.elmetia.qiniu.android.http.CancellationHandler;

/**
 * 取消上传的信号
 */
public interface UpCancellationSignal extends CancellationHandler {
}
