/*
 * Stand-in for the cling UPnP library (org.fourthline.cling): a device this app itself provides (the
 * phone's media server), described by identity, type and details.
 */
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.ValidationException;

/** A device of this app. */
public class LocalDevice extends Device {

    public LocalDevice(DeviceIdentity identity, DeviceType type, DeviceDetails details) throws ValidationException {
        super(identity, type, details, new Service[0]);
    }

    @Override
    public boolean isFullyHydrated() {
        return true;
    }
}
