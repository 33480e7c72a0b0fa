/*
 * Parses one page of a list response that also carries require_count, request_id and
 * target_user_id, turning each element of the array under arrayKey into a new instance of
 * itemClass. The superclass parse runs first, then this class reads its own fields and builds
 * items.
 */
package com.elmetia.pagination;

import com.lanvotec.util.KTLog;
import com.elmetia.model.JsonModel;
import com.elmetia.model.ListResponseSpec;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendsActionPagination extends ListResponseSpec {
    public int requireCount;
    public String requestId;
    public String targetUserId;

    public FriendsActionPagination(String itemsKey,
                                   Class itemClass) {
        super(itemsKey, itemClass);
    }


    @Override
    public void fromJSON(JSONObject json,
                         String src) {
        super.fromJSON(json, src);
        requireCount = json.optInt("require_count");
        requestId = json.optString("request_id");
        targetUserId = json.optString("target_user_id");
        JSONArray array = json.optJSONArray(arrayKey);
        int count = array == null ? 0 : array.length();
        // A new list on each parse, so repeated calls do not keep earlier entries; a missing array
        // leaves it empty.
        items = new ArrayList<JsonModel>();
        for (int i = 0; i < count; i++) {
            if (itemClass != null && JsonModel.class.isAssignableFrom(itemClass)) {
                try {
                    // itemClass needs a public no-arg constructor; a failure is logged and only
                    // that element is skipped.
                    JsonModel item = (JsonModel) itemClass.newInstance();
                    item.fromJSON(array.optJSONObject(i), src);
                    items.add(item);
                } catch (InstantiationException e) {
                    KTLog.d("KTFriendsActionPagination", "", e);
                } catch (IllegalAccessException e) {
                    KTLog.d("KTFriendsActionPagination", "", e);
                }
            }
        }
    }

}
