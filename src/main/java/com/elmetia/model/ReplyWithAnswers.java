/*
 * Extends Reply by parsing the answers array a second time into its own answers2 list before the
 * inherited fields are filled.
 */
package com.elmetia.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReplyWithAnswers extends Reply {

    public ArrayList<Answer> answers2;

    @Override
    public void fromJSON(JSONObject json, String cache) {
        if (json != null) {
            if (json.has("answers")) {
                JSONArray ar = json.optJSONArray("answers");
                int totalAnswers = ar.length();
                this.answers2 = new ArrayList<Answer>();
                for (int i = 0; i < totalAnswers; i++) {
                    JSONObject obj = (JSONObject) ar.opt(i);
                    Answer answer = Answer.parse(obj);
                    this.answers2.add(answer);
                }
            }
        }

        // Runs after answers2 is built, so answers and answers2 end up holding separate Answer
        // objects parsed from the same array.
        super.fromJSON(json, cache);
    }

}
