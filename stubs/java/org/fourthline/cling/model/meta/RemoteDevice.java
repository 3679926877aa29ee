/*
 * Stand-in for the cling UPnP library (org.fourthline.cling): a device found on the network, built
 * from its description.
 */
package org.fourthline.cling.model.meta;

/** A discovered device; its identity carries the description URL. */
public class RemoteDevice extends Device {

    public RemoteDevice(RemoteDeviceIdentity identity, DeviceType type, DeviceDetails details, Service[] services) {
        super(identity, type, details, services);
    }

    @Override
    public RemoteDeviceIdentity getIdentity() {
        return (RemoteDeviceIdentity) super.getIdentity();
    }

    /** Fully hydrated when every service has a control URL to invoke actions on. */
    @Override
    public boolean isFullyHydrated() {
        for (Service service : getServices()) {
            if (service.getControlURL() == null) {
                return false;
            }
        }
        return true;
    }
}
