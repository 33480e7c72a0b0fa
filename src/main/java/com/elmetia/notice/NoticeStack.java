/*
 * Keeps one shared store of incoming message items, sorted by alert level into normal notices,
 * strong notices and interstitials, and reflects them on badges. push takes a batch, files each
 * item by its alertLevel, keeps only the newest interstitial, stores the interstitials through
 * save and then sets badge 64. remove and clear shrink the normal notice list and set the same
 * badge again. save and load use one preferences key holding a JSON object with an
 * "interstitial_notifications" array, and both do nothing unless AppConfig.strongNoticeEnabled is
 * set.
 */
package com.elmetia.notice;

import android.content.SharedPreferences;

import com.lanvotec.util.KTLog;
import com.lanvotec.util.KTPreferences;
import com.elmetia.core.AppConfig;
import com.elmetia.core.AppContext;
import com.elmetia.core.Badges;
import com.elmetia.model.JsonModel;
import com.elmetia.model.MessageItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoticeStack {

    ArrayList<JsonModel> interstitials = new ArrayList<JsonModel>();
    ArrayList<JsonModel> notices = new ArrayList<JsonModel>();
    ArrayList<JsonModel> strongNotices = new ArrayList<JsonModel>();
    /**
     * Gets the id of every pushed item, duplicates included; nothing in this class ever removes
     * from it.
     */
    ArrayList<String> messageIds = new ArrayList<String>();

    public boolean ready = false;
    public int state = 0; // 0 before the first push, 1 or 2 from the featured notice badge, 3 after clear(1)

    static NoticeStack INSTANCE;

    /**
     * Creates the instance on the first call and returns that same object afterwards, so every
     * caller shares the lists and state.
     */
    public static NoticeStack getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new NoticeStack();
        }
        return INSTANCE;
    }

    public void push(ArrayList<JsonModel> list) {

        if (list == null) {
            return;
        }
        // Only the first push reads badge 64 into state; later pushes keep that value. So if state
        // is 1, badge 64 stays set in the final step even when notices is empty.
        boolean push = (state == 0);

        if (push) {
            state = Badges.hasBadge(64) ? 1 : 2;
        }

        ArrayList<JsonModel> normalNotices = new ArrayList<JsonModel>();
        ArrayList<JsonModel> interstitials = new ArrayList<JsonModel>();

        boolean hasStrongNotice = false;
        for (JsonModel obj : list) {
            MessageItem item = (MessageItem) obj;
            messageIds.add(item.msgId);

            // Items with any other alertLevel are still recorded in messageIds but go into no
            // list.
            switch (item.alertLevel) {
                case 1: { // normal notice
                    normalNotices.add(obj);
                    break;
                }
                case 0: { // strong notice
                    strongNotices.add(obj);
                    hasStrongNotice = true;
                    break;
                }
                case 3: { // interstitial
                    interstitials.add(obj);
                    break;
                }
            }
        }
        if (!normalNotices.isEmpty()) {
            // Each new batch goes to the front, so notices lists the newest batch first while
            // keeping each batch's own order.
            this.notices.addAll(0, normalNotices);
        }
        if (AppConfig.strongNoticeEnabled && !interstitials.isEmpty()) {
            this.interstitials.addAll(0, interstitials);
            // Example: one stored interstitial plus a new batch of two gives size 3 and count 2.
            // Two removals from the end leave only the first item of the new batch. When the flag
            // is off, new interstitials are dropped.
            int count = this.interstitials.size() - 1;
            for (int i = 0; i < count; i++) {
                this.interstitials.remove(this.interstitials.size() - 1);
            }
        }

        // Runs after every push; when interstitials is empty, this removes the stored key.
        save();
        if (hasStrongNotice) {
            // Badge 128 is only ever set here, never cleared by this class.
            Badges.setBadge(128, true);
        }

        Badges.setBadge(64, state == 1 || !notices.isEmpty());
    }

    public void save() {
        if (!AppConfig.strongNoticeEnabled) {
            return;
        }
        SharedPreferences.Editor editor = KTPreferences.getEditor(AppContext.getContext());

        if (!interstitials.isEmpty()) {
            try {
                JSONObject json = new JSONObject();
                JSONArray array = new JSONArray();
                for (JsonModel m : interstitials) {
                    array.put(((MessageItem) m).toJSON());
                }
                json.put("interstitial_notifications", array);
                editor.putString("kt_strong_notice_info", json.toString());
            } catch (Exception e) {
                KTLog.d("KTNoticeArrayStack", "", e);
            }
        } else {
            editor.remove("kt_strong_notice_info");
        }
        KTPreferences.commit(editor); // store info to local
    }

    public void load() {
        if (!AppConfig.strongNoticeEnabled) {
            return;
        }
        SharedPreferences shared = KTPreferences.getPreferences(AppContext.getContext());
        String jsonString = shared.getString("kt_strong_notice_info", null);
        if (jsonString != null) {
            try {
                JSONObject json = new JSONObject(jsonString);
                JSONArray array = json.optJSONArray("interstitial_notifications");
                // Items are appended to whatever interstitials already holds. A parse failure
                // partway is logged and keeps the items read so far.
                int count = array.length();
                for (int i = 0; i < count; i++) {
                    JSONObject jsonObject = array.optJSONObject(i);
                    MessageItem item = new MessageItem();
                    item.fromJSON(jsonObject, null);
                    interstitials.add(item);
                }

            } catch (Exception e) {
                KTLog.d("KTNoticeArrayStack", "", e);
            }
        }
    }

    public ArrayList<JsonModel> getInterstitials() {
        return interstitials;
    }

    public ArrayList<JsonModel> getNotices() {
        return notices;
    }

    public void remove(JsonModel item) {
        if (item != null) {
            // Only items with alertLevel 1 are removed; strong notices and interstitials stay.
            // Matching uses the list's equals.
            if (((MessageItem) item).alertLevel == 1) {
                notices.remove(item);
                Badges.setBadge(64, state == 1 || !notices.isEmpty());
            }
        }
    }

    /**
     * Only type 1 has an effect. Setting state to 3 stops later pushes from reading badge 64
     * again, because push reads it only while state is 0.
     */
    public void clear(int type) {
        switch (type) {
            case 1:
                notices.clear();
                state = 3;
                Badges.setBadge(64, false);
                break;
        }
    }
}
