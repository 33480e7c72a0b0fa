/*
 * Base model for chat server JSON replies: fromJSON sets success when the code field is zero
 * (optInt also gives zero when the key is absent) and copies the err and cmd strings.
 */
package com.elmetia.chat.model;

import com.elmetia.chat.KTChatConfig;
import com.elmetia.model.JsonModel;

import org.json.JSONObject;

/**
 * Response的基类
 */
public class BaseResponse implements JsonModel {
    public boolean success;
    public String errorMessage;
    public String cmd;// 返回数据中的cmd

    @Override
    public void fromJSON(JSONObject json, String jsonStr) {
        if (json != null) {
            success = json.optInt(KTChatConfig.KEY_CODE) == 0;
            errorMessage = json.optString("err");
            cmd = json.optString("cmd");
        }
    }
}
