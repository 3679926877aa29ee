/*
 * Gson fills the two device lists by field name. Each list stays null when its key is missing from
 * the reply, so callers check for null before iterating.
 */
package cn.solletor.homemob.homecontrol.model;

import java.util.ArrayList;

/**
 * The account's devices (Gson, the "obj" of hsy_userDevice): TV set-top boxes and broadband
 * (PPPoE) accounts.
 */
public class UserDevice {
    private ArrayList<DeviceTV> deviceTV;
    private ArrayList<DevicePPPOE> devicePPPOE;

    public ArrayList<DeviceTV> getDeviceTV() {
        return deviceTV;
    }

    public ArrayList<DevicePPPOE> getDevicePPPOE() {
        return devicePPPOE;
    }

    public static class DeviceTV {
        private String deviceName;
        private String deviceNum;
        /**
         * A string, not a boolean, so its value is compared as text.
         */
        private String isMain;

        public String getDeviceName() {
            return deviceName;
        }

        public String getDeviceNum() {
            return deviceNum;
        }

        public String getIsMain() {
            return isMain;
        }
    }

    public static class DevicePPPOE {
        private String deviceName;
        private String deviceNum;
        /**
         * Kept as the raw string from the reply, with no mapping to states here.
         */
        private String deviceStatus;

        public String getDeviceName() {
            return deviceName;
        }

        public String getDeviceNum() {
            return deviceNum;
        }

        public String getDeviceStatus() {
            return deviceStatus;
        }
    }
}
