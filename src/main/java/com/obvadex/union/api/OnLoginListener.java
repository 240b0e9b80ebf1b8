/*
 * Receives the outcome of a login; AbsSdkPlugin calls it on the main thread.
 */
package com.obvadex.union.api;

public interface OnLoginListener {

    void onLoginSuccess(UserInfo userInfo);

    void onLoginFailed(String msg);
}
