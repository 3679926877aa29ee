/*
 * Stand-in for the cling UPnP library (org.fourthline.cling): a device type
 * ("urn:<namespace>:device:<type>:<version>").
 */
package org.fourthline.cling.model.meta;

/** A device type; the version is part of the URN but nothing here reads it. */
public class DeviceType {
    private final String namespace;
    private final String type;

    public DeviceType(String namespace, String type, int version) {
        this.namespace = namespace;
        this.type = type;
    }

    /** The type name, with the namespace added when it is not the UPnP forum's. */
    public String getDisplayString() {
        return UDADeviceType.DEFAULT_NAMESPACE.equals(namespace) ? type : type + " (" + namespace + ")";
    }
}
