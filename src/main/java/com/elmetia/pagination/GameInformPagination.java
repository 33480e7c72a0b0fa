/*
 * Parses one page of message items and records last_msg_id, falling back to the first item's msgId
 * when the response gives none. Each array element under arrayKey becomes a new itemClass instance
 * filled by its own fromJSON.
 */
package com.elmetia.pagination;

import android.text.TextUtils;

import com.lanvotec.util.KTLog;
import com.elmetia.model.JsonModel;
import com.elmetia.model.ListResponseSpec;
import com.elmetia.model.MessageItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameInformPagination extends ListResponseSpec {

    public String lastMsgId;

    public GameInformPagination(String itemsKey,
                                Class itemClass) {
        super(itemsKey, itemClass);
    }

    @Override
    public void fromJSON(JSONObject json,
                         String src) {
        super.fromJSON(json, src);
        lastMsgId = json.optString("last_msg_id");
        JSONArray array = json.optJSONArray(arrayKey);
        int count = array == null ? 0 : array.length();
        items = new ArrayList<JsonModel>();
        for (int i = 0; i < count; i++) {
            if (itemClass != null && JsonModel.class.isAssignableFrom(itemClass)) {
                try {
                    JsonModel item = (JsonModel) itemClass.newInstance();
                    item.fromJSON(array.optJSONObject(i), src);
                    items.add(item);
                    // Only index 0 feeds the fallback: if last_msg_id is missing, empty or "0" and
                    // the first item's msgId is "m7", lastMsgId becomes "m7"; if element 0 fails
                    // to instantiate, no later item is tried. itemClass must be MessageItem or a
                    // subclass for this cast.
                    if(i ==0 ){
                        if(TextUtils.isEmpty(lastMsgId) || "0".equals(lastMsgId)){
                            lastMsgId = ((MessageItem)item).msgId;
                        }
                    }
                } catch (InstantiationException e) {
                    KTLog.d("KTGameInformPagination", "", e);
                } catch (IllegalAccessException e) {
                    KTLog.d("KTGameInformPagination", "", e);
                }
            }
        }
    }
}
