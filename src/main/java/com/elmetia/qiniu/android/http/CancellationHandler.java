package com.elmetia.qiniu.android.http;

/**
 * 取消上传的处理: what an upload asks whether it is to stop (UpCancellationSignal).
 */
public interface CancellationHandler {
}
