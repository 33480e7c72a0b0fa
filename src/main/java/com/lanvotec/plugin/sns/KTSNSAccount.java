/*
 * Holds the network type and user id of an authorized social account, and turns it into a user
 * object that carries just those two values.
 */
package com.lanvotec.plugin.sns;

/**
 * The account a social network's plugin answers an authorization with.
 */
public class KTSNSAccount {

    public String snsType;
    public String userId;

    public KTSNSAccount(String snsType, String userId) {
        this.snsType = snsType;
        this.userId = userId;
    }

    /**
     * The account's user, known so far only by network and id.
     */
    public KTSNSUser toSNSUser() {
        return new KTSNSUser(snsType, userId);
    }
}
