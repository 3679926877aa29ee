/*
 * Stand-in for the cling UPnP library (org.fourthline.cling): the descriptive details of a device.
 */
package org.fourthline.cling.model.meta;

/** The friendly name of a device. */
public class DeviceDetails {
    private final String friendlyName;

    public DeviceDetails(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }
}
