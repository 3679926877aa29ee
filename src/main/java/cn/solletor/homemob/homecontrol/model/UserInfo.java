/*
 * Read-only holder that Gson fills by field name; a missing key leaves its getter returning null.
 */
package cn.solletor.homemob.homecontrol.model;

/**
 * The user-centre account holder (Gson, the "obj" of hsy_userInfo).
 */
public class UserInfo {
    private String userName;
    private String userPhone;
    private String userAddress;
    /**
     * Raw status text from the reply; no values are interpreted here.
     */
    private String userStatus;
    private String customerID;

    public String getUserName() {
        return userName;
    }

    public String getUserPhone() {
        return userPhone;
    }

    public String getUserAddress() {
        return userAddress;
    }

    public String getUserStatus() {
        return userStatus;
    }

    public String getCustomerID() {
        return customerID;
    }
}
