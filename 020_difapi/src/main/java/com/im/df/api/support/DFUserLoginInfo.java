/*
 * Pairs a username with the time of that user's login; both are set once in the constructor and
 * only read afterwards.
 */
package com.im.df.api.support;

import java.util.Date;

/**
 * A user's login and when it happened.
 */
public class DFUserLoginInfo {

    private final String username;
    /**
     * The Date is stored as given, without a copy.
     */
    private final Date loginTime;

    public DFUserLoginInfo(String username, Date loginTime) {
        this.username = username;
        this.loginTime = loginTime;
    }

    public String getUsername() {
        return username;
    }

    public Date getLoginTime() {
        return loginTime;
    }
}
