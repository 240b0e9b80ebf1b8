/*
 * Receives the outcome of a payment; AbsSdkPlugin calls it on the main thread.
 */
package com.obvadex.union.api;

public interface OnPayListener {

    void onPaySuccess();

    void onPayFailed(String msg);
}
