/*
 * Parses a page of games: the select token and a list of GameInfo objects, each filled by its own
 * fromJSON.
 */
package com.elmetia.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.lanvotec.config.Identifiable;

public class GameList implements Identifiable, JsonModel {

    @Override
    public String getId() {
        // A game list has no identity of its own, so it reports null.
        return null;
    }

    public String selectToken;

    public ArrayList<GameInfo> games;

    public GameList() {

    }

    public String getSelectToken() {
        return selectToken;
    }

    public ArrayList<GameInfo> getGames() {
        return games;
    }

    @Override
    public void fromJSON(JSONObject jsonObj, String cacheFile) {
        this.selectToken = jsonObj.optString("select_token");

        JSONArray feeds = jsonObj.optJSONArray("games");
        // A missing games array yields zero iterations, so games is still a fresh empty list
        // rather than null.
        int indexMax = feeds == null ? 0 : feeds.length();
        this.games = new ArrayList<GameInfo>();
        for (int i = 0; i < indexMax; i++) {
            GameInfo gameInfo = new GameInfo();
            JSONObject cur = feeds.optJSONObject(i);
            gameInfo.fromJSON(cur, null);
            this.games.add(gameInfo);
        }
    }
}
