/*
 * Stand-in for the EGame U2 SDK's callback (a sign-in and billing service that no registry
 * serves): the members the plugin implements.
 */
package com.u2.sdk.core;

public interface U2Callback {

    void init(boolean success, String msg);

    void login(boolean success, String username, String token, String realNameType, String msg);

    void logout(String username);

    void pay(boolean isSuccess, String msg);
}
