/*
 * Parses one page of topic replies with the topic_id they belong to, building each element of the
 * array under arrayKey as a new itemClass instance after the base fields are filled.
 */
package com.elmetia.pagination;

import com.lanvotec.util.KTLog;
import com.elmetia.model.JsonModel;
import com.elmetia.model.ListResponseSpec;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopicReplyPagination extends ListResponseSpec {
    public String topicId;

    public TopicReplyPagination(String itemsKey,
                                Class itemClass) {
        super(itemsKey, itemClass);
    }

    @Override
    public void fromJSON(JSONObject json,
                         String src) {
        super.fromJSON(json, src);
        // optString yields an empty string when topic_id is absent.
        topicId = json.optString("topic_id");
        JSONArray array = json.optJSONArray(arrayKey);
        int count = array == null ? 0 : array.length();
        items = new ArrayList<JsonModel>();
        for (int i = 0; i < count; i++) {
            // With a null or non-JsonModel itemClass the loop adds nothing, so items stays empty.
            if (itemClass != null && JsonModel.class.isAssignableFrom(itemClass)) {
                try {
                    JsonModel item = (JsonModel) itemClass.newInstance();
                    item.fromJSON(array.optJSONObject(i), src);
                    items.add(item);
                } catch (InstantiationException e) {
                    KTLog.d("KTTopicReplyPagination", "", e);
                } catch (IllegalAccessException e) {
                    KTLog.d("KTTopicReplyPagination", "", e);
                }
            }
        }
    }
}
