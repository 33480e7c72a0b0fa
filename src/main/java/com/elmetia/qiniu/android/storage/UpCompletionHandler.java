package com.elmetia.qiniu.android.storage;

import com.elmetia.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

/**
 * Callback that receives an upload's outcome: the key, the status description and the response
 * body.
 */
public interface UpCompletionHandler {
    /**
     * @param key      文件上传时使用的key
     * @param info     服务器返回对上传结果描述
     * @param response 服务器返回的数据
     */
    void complete(String key, ResponseInfo info, JSONObject response);
}
