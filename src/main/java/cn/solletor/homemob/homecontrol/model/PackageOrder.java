/*
 * Carries one payment string from the order reply to the pay SDK; Gson fills it through the field
 * name.
 */
package cn.solletor.homemob.homecontrol.model;

/**
 * A payment order (Gson, the whole hsy_createOrder / hsy_PayOrCancel reply): obj is the payment
 * string handed to the pay SDK (Alipay order string or WeChat pay JSON).
 */
public class PackageOrder {
    private String obj;

    public String getObj() {
        return obj;
    }
}
