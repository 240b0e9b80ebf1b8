/*
 * Stand-in for the EGame U2 SDK's init parameters (a sign-in and billing service that no registry
 * serves).
 */
package com.u2.sdk.core.model;

public class U2InitParams {

    public final int gameId;
    public final int appId;

    public U2InitParams(int gameId, int appId) {
        this.gameId = gameId;
        this.appId = appId;
    }
}
