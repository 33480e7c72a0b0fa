/*
 * Holds one page of leaderboard entries plus the board's identity and the current user's rank and
 * score, and converts it into the public KTLeaderboardPaginator. fromJSON fills the fields and
 * items from the response; toPaginator then copies them, including cursors and total from the base
 * class, and turns each LeaderboardEntry into a KTUser.
 */
package com.elmetia.pagination;

import com.lanvotec.util.KTLog;
import com.elmetia.model.JsonModel;
import com.elmetia.model.LeaderboardEntry;
import com.elmetia.model.ListResponseSpec;
import com.elmetia.open.KTLeaderboardPaginator;
import com.elmetia.open.KTUser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LeaderboardPagination extends ListResponseSpec {
    public String leaderboardId;
    public String leaderboardName;
    public String leaderboardIcon;
    public int    myRank;
    public String myScore;
    public String myScoreTag;
    public long    myOriginScore;
    public String periodicalSummaryId;

    public LeaderboardPagination(String itemsKey,
                                 Class itemClass) {
        super(itemsKey, itemClass);
    }

    /**
     * Call after fromJSON: every element of items is cast to LeaderboardEntry, so a page built
     * with another itemClass throws here.
     */
    public KTLeaderboardPaginator toPaginator() {
        KTLeaderboardPaginator paginator = new KTLeaderboardPaginator();
        paginator.setLeaderboardIcon(leaderboardIcon);
        paginator.setLeaderboardId(leaderboardId);
        paginator.setLeaderboardName(leaderboardName);
        paginator.setNextCursor(nextCursor);
        paginator.setPreviousCursor(previousCursor);
        paginator.setTotal(total);
        paginator.setMyRank(myRank);
        paginator.setMyScore(myScore);
        paginator.setMyScoreTag(myScoreTag);
        paginator.setMyOriginScore(myOriginScore);
        paginator.setPeriodicalSummaryId(periodicalSummaryId);
        ArrayList<KTUser> users = new ArrayList<KTUser>();
        for (JsonModel item : items) {
            users.add(((LeaderboardEntry) item).toKTUser());
        }
        // The item count is the number of converted users, which equals the size of items, not the
        // total field.
        paginator.setItemCount(users.size());
        paginator.setUsers(users);
        return paginator;
    }

    @Override
    public void fromJSON(JSONObject obj,
                         String json) {
        super.fromJSON(obj, json);
        // The guard covers only this class's work: with a null object these fields and items keep
        // their previous values.
        if (obj != null) {
            leaderboardId = obj.optString("leaderboard_id");
            leaderboardName = obj.optString("leaderboard_name");
            leaderboardIcon = obj.optString("leaderboard_icon");
            // The string cursors and total are read again from previous_cursor_str,
            // next_cursor_str and total, overwriting any value the base parse may have set;
            // missing keys give "" and 0.
            previousCursorStr = obj.optString("previous_cursor_str");
            nextCursorStr = obj.optString("next_cursor_str");
            total = obj.optInt("total");
            myRank = obj.optInt("my_rank");
            myScore = obj.optString("my_score");
            myScoreTag = obj.optString("my_score_tag");
            // optLong keeps the raw score as a number (0 when absent), while my_score and
            // my_score_tag stay as text.
            myOriginScore = obj.optLong("my_origin_score");
            periodicalSummaryId = obj.optString("periodical_summary_id");
            JSONArray array = obj.optJSONArray(arrayKey);
            int count = array == null ? 0 : array.length();
            items = new ArrayList<JsonModel>();
            for (int i = 0; i < count; i++) {
                if (itemClass != null && JsonModel.class.isAssignableFrom(itemClass)) {
                    try {
                        JsonModel item = (JsonModel) itemClass.newInstance();
                        item.fromJSON(array.optJSONObject(i), json);
                        items.add(item);
                    } catch (InstantiationException e) {
                        KTLog.d("KTFriendLeaderboardPagination", "", e);
                    } catch (IllegalAccessException e) {
                        KTLog.d("KTFriendLeaderboardPagination", "", e);
                    }
                }
            }
        }

    }
}
