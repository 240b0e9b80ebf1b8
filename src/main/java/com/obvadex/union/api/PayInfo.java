/*
 * Immutable pair of a product name and a pay-data string. The tests put JSON in the pay-data
 * string with money, roleid, serverid, productname, productdesc and attach.
 */
package com.obvadex.union.api;

public class PayInfo {

    private final String productName;
    private final String serverPayData;

    public PayInfo(String productName, String serverPayData) {
        this.productName = productName;
        this.serverPayData = serverPayData;
    }

    public String getProductName() {
        return productName;
    }

    public String getServerPayData() {
        return serverPayData;
    }
}
