/*
 * Parses the chat connection config reply. After BaseResponse reads the status fields, it takes
 * the WebSocket server address and, from a nested config object, the close wait, an encryption
 * flag and a ping interval.
 */
package com.elmetia.chat.model;

import com.elmetia.chat.KTChatConfig;
import com.elmetia.model.JsonModel;

import org.json.JSONObject;

public class ChatConfig extends BaseResponse implements JsonModel {

    public String server;
    public int closeWait;
    public boolean encrypt;
    public long pingInterval = 10;

    @Override
    public void fromJSON(JSONObject json, String jsonStr) {
        super.fromJSON(json, jsonStr);
        if (json != null) {
            server = json.optString(KTChatConfig.KEY_WEBSOCKET_SERVER);
            JSONObject config = json.optJSONObject(KTChatConfig.KEY_CONFIG);
            if (config != null) {
                closeWait = config.optInt(KTChatConfig.KEY_CLOSE_WAIT);
                encrypt = config.optInt(KTChatConfig.KEY_ENCRYPT_MESSAGE) > 0;
                pingInterval = config.optInt(KTChatConfig.KEY_PING_INTERVAL);
                // A zero, negative or absent ping interval falls back to 10, the same value kept
                // when no config object is present.
                if (pingInterval <= 0) {
                    pingInterval = 10;
                }
            }
        }
    }
}
