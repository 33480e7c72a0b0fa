/*
 * Plain holder for a social network user's profile: the type and id are set at construction, and
 * the other fields are filled in afterwards and read through getters.
 */
package com.lanvotec.plugin.sns;

/**
 * A user of a social network as its plugin describes them; gender 1 male, 2 female, 0 unknown.
 */
public class KTSNSUser {

    public String snsType;
    public String userId;
    public String nickname;
    public String avatarUrl;
    public String largeAvatarUrl;
    public String city;
    /**
     * Stays 0, unknown, until a plugin sets it; the text fields stay null until set.
     */
    public int gender;

    public KTSNSUser(String snsType, String userId) {
        this.snsType = snsType;
        this.userId = userId;
    }

    public String getSnsType() {
        return snsType;
    }

    public String getUserId() {
        return userId;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getLargeAvatarUrl() {
        return largeAvatarUrl;
    }

    public String getCity() {
        return city;
    }

    public int getGender() {
        return gender;
    }
}
