/*
 * Callback interface through which an upload reports its progress by key.
 */
package com.elmetia.qiniu.android.storage;

/**
 * 上传文件进度的回调接口
 */
public interface UpProgressHandler {
    void progress(String key, double percent);
}
