/*
 * Stand-in for the EGame U2 SDK's pay parameters (a sign-in and billing service that no registry
 * serves).
 */
package com.u2.sdk.core.model;

public class U2PayParams {

    private final String roleId;
    private final String money;
    private final String serverId;
    private final String productName;
    private final String productDesc;
    private final String attach;

    public U2PayParams(String roleId, String money, String serverId, String productName, String productDesc,
            String attach) {
        this.roleId = roleId;
        this.money = money;
        this.serverId = serverId;
        this.productName = productName;
        this.productDesc = productDesc;
        this.attach = attach;
    }

    @Override
    public String toString() {
        return "roleId=" + roleId + " money=" + money + " serverId=" + serverId + " productName=" + productName
                + " productDesc=" + productDesc + " attach=" + attach;
    }
}
