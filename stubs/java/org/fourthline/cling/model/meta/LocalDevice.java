/*
 * Stand-in for the cling UPnP library (org.fourthline.cling): a device this app itself provides (the
 * phone's media server), described by identity, type and details.
 */
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.ValidationException;

/** A device of this app; built only from complete data. */
public class LocalDevice extends Device {

    public LocalDevice(DeviceIdentity identity, DeviceType type, DeviceDetails details) throws ValidationException {
        super(identity, type, details, new Service[0]);
        if (identity == null || identity.getUdn() == null) {
            throw new ValidationException("local device has no UDN");
        }
        if (type == null) {
            throw new ValidationException("local device has no type");
        }
        if (details == null || details.getFriendlyName() == null || details.getFriendlyName().length() == 0) {
            throw new ValidationException("local device has no friendly name");
        }
    }

    @Override
    public boolean isFullyHydrated() {
        return true;
    }
}
