/*
 * Immutable user that the login listener receives. createUsdkUserInfo builds it from the union
 * server's userid, username and token, which are empty strings when the server leaves them out.
 */
package com.obvadex.union.api;

public class UserInfo {

    private final String userId;
    private final String userName;
    private final String token;

    public UserInfo(String userId, String userName, String token) {
        this.userId = userId;
        this.userName = userName;
        this.token = token;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getToken() {
        return token;
    }
}
