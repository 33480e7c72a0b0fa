/*
 * Tells the request layer how to judge chat HTTP replies. A reply succeeds only when it is a JSON
 * object whose code field is zero; a success returns the JSON object unchanged, and a failure
 * becomes a KTError.
 */
package com.elmetia.chat.net;

import com.lanvotec.net.KTNetModelParser;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetResponse;
import com.elmetia.chat.KTChatConfig;
import com.elmetia.open.KTError;

import org.json.JSONObject;

/**
 * 跟服务器的Http通信成功或失败判断
 *
 */
public class ChatModelParser implements KTNetModelParser {

    /**
     * Lazily built shared instance; getInstance is synchronized so that concurrent first calls
     * create only one.
     */
    public static ChatModelParser instance;

    public static synchronized ChatModelParser getInstance() {
        if (instance == null) {
            instance = new ChatModelParser();
        }
        return instance;
    }

    @Override
    public boolean checkSuccess(KTNetRequest request, KTNetResponse response, Object mimeObj) {
        return mimeObj != null && mimeObj instanceof JSONObject
                && ((JSONObject) mimeObj).optInt(KTChatConfig.KEY_CODE) == 0;
    }

    @Override
    public Object parseSuccessModel(KTNetRequest request, KTNetResponse response, Object mimeObj) {
        return mimeObj;
    }

    @Override
    public Object parseFailureModel(KTNetRequest request, KTNetResponse response, Object mimeObj) {
        // With no reply body, the error code stays 10104; otherwise it is the reply's code field,
        // read as 0 when absent. The description is left null.
        int code = 10104;
        String description = null;
        if (mimeObj != null) {
            code = ((JSONObject) mimeObj).optInt(KTChatConfig.KEY_CODE);
        }
        return new KTError(code, description);
    }
}
