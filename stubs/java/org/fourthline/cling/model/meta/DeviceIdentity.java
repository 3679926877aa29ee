/*
 * Stand-in for the cling UPnP library (org.fourthline.cling): what identifies a device (its UDN).
 */
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.UDN;

/** Identity of a device. */
public class DeviceIdentity {
    private final UDN udn;

    public DeviceIdentity(UDN udn) {
        this.udn = udn;
    }

    public UDN getUdn() {
        return udn;
    }

    @Override
    public String toString() {
        return "(" + getClass().getSimpleName() + ") UDN: " + udn;
    }
}
