/*
 * Stand-in for the cling UPnP library (org.fourthline.cling): a UPnP device (identity, type,
 * details, services).
 */
package org.fourthline.cling.model.meta;

/** A UPnP device; two devices are equal when their UDNs are. */
public abstract class Device {
    private final DeviceIdentity identity;
    private final DeviceType type;
    private final DeviceDetails details;
    private final Service[] services;

    protected Device(DeviceIdentity identity, DeviceType type, DeviceDetails details, Service[] services) {
        this.identity = identity;
        this.type = type;
        this.details = details;
        this.services = services;
    }

    public DeviceIdentity getIdentity() {
        return identity;
    }

    public DeviceType getType() {
        return type;
    }

    public DeviceDetails getDetails() {
        return details;
    }

    public Service[] getServices() {
        return services;
    }

    /** True when the device is described completely enough to be used. */
    public abstract boolean isFullyHydrated();

    /** The name to show for the device: its friendly name. */
    public String getDisplayString() {
        return details.getFriendlyName();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Device && identity.getUdn().equals(((Device) o).identity.getUdn());
    }

    @Override
    public int hashCode() {
        return identity.getUdn().hashCode();
    }
}
