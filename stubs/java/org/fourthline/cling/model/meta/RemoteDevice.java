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

    /** Always: a remote device is only made from its whole description. */
    @Override
    public boolean isFullyHydrated() {
        return true;
    }
}
