/*
 * Stand-in for the cling UPnP library (org.fourthline.cling): a device type of the UPnP forum's
 * namespace ("schemas-upnp-org").
 */
package org.fourthline.cling.model.meta;

/** A standard (UDA) device type such as MediaServer or MediaRenderer. */
public class UDADeviceType extends DeviceType {
    public static final String DEFAULT_NAMESPACE = "schemas-upnp-org";

    public UDADeviceType(String type, int version) {
        super(DEFAULT_NAMESPACE, type, version);
    }
}
