/*
 * Parses a reward page (message id, signature, redeem code and reward items) and can recompute a
 * hash over the items to compare with the received signature. fromJSON must run before
 * checkSignature, since the check reads both items and signature as set by the parse.
 */
package com.elmetia.pagination;

import com.lanvotec.util.HashUtil;
import com.lanvotec.util.KTLog;
import com.elmetia.core.AppContext;
import com.elmetia.model.JsonModel;
import com.elmetia.model.ListResponseSpec;
import com.elmetia.open.KTRewardItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameRewardsPagination extends ListResponseSpec {
    public String msgId;
    public String signature;
    public String redeemCode;

    public GameRewardsPagination(String itemsKey,
                                 Class itemClass) {
        super(itemsKey, itemClass);
    }

    @Override
    public void fromJSON(JSONObject json,
                         String src) {
        super.fromJSON(json, src);
        msgId = json.optString("msg_id");
        signature = json.optString("signature");
        redeemCode = json.optString("redeem_code");
        JSONArray array = json.optJSONArray(arrayKey);
        int count = array == null ? 0 : array.length();
        // Replaced on every parse; elements whose class cannot be instantiated are logged and left
        // out, which also changes what checkSignature hashes.
        items = new ArrayList<JsonModel>();
        for (int i = 0; i < count; i++) {
            if (itemClass != null && JsonModel.class.isAssignableFrom(itemClass)) {
                try {
                    JsonModel item = (JsonModel) itemClass.newInstance();
                    item.fromJSON(array.optJSONObject(i), src);
                    items.add(item);
                } catch (InstantiationException e) {
                    KTLog.d("KTGameRewardsPagination", "", e);
                } catch (IllegalAccessException e) {
                    KTLog.d("KTGameRewardsPagination", "", e);
                }
            }
        }
    }

    /*
     * Hashes the secret, the given prefix and the reward items
     * ({type_id}%3D{value}, joined by %26) and compares the result with the signature.
     */
    public boolean checkSignature(String path) {
        // Items are joined in list order, so two items with type ids 1 and 2 and values 10 and 5
        // give "1%3D10%262%3D5"; an empty list adds nothing to path. Each item must be a
        // KTRewardItem.
        String params = "";
        boolean first = true;
        for (JsonModel item : getItems()) {
            params += (first ? "" : "%26") + ((KTRewardItem) item).getTypeId() + "%3D"
                      + ((KTRewardItem) item).getValue();
            first = false;
        }
        path += params;
        String signatureValue = HashUtil.hash(AppContext.getSecret() + path);
        // Compared ignoring case; if signature is null the result is false.
        return signatureValue.equalsIgnoreCase(signature);
    }
}
