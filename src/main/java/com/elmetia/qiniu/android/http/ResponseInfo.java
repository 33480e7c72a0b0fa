package com.elmetia.qiniu.android.http;

/**
 * 服务器返回对上传结果描述: the server's description of an upload's result, handed to
 * UpCompletionHandler.
 */
public final class ResponseInfo {
}
